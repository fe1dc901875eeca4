/*
 * Keys written before "=" in each privilege chain of the [roles] section.
 */
package com.obnera.bdp.common.sentry;

/**
 * SentryScope枚举类
 */
public enum SentryScope {
    SERVER("server"),
    DB("db"),
    TABLE("table"),
    URI("uri"),
    ACTION("action");

    public final String name;

    private SentryScope(String name) {
        this.name = name;
    }
}
