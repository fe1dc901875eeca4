/*
 * Lists the privilege actions; name is the lowercase text written after "action=".
 */
package com.obnera.bdp.common.sentry;

/**
 * SentryAction枚举类
 */
public enum SentryAction {
    SELECT("select"),
    INSERT("insert");

    public final String name;

    private SentryAction(String name) {
        this.name = name;
    }
}
