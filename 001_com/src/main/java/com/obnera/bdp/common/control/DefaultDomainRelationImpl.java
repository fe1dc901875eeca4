/*
 * Implements DomainRelation for the table level only, which is domainLevel -1. Domains resolve
 * through BizTable by code, and date points come from the comma-separated property
 * version.regions.datepoint.table. Every other level returns null.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.config.CommonConfig;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultDomainRelationImpl implements DomainRelation {
    private static final Logger log = Logger.getLogger(DefaultDomainRelationImpl.class);
    /**
     * Null when the property is absent; otherwise a fixed-size list whose tokens are not trimmed.
     */
    protected static List<String> tableDatePoints;

    static {
        try {
            String dateValue = CommonConfig.getProperty("version.regions.datepoint.table");
            if (dateValue != null) {
                tableDatePoints = Arrays.asList(dateValue.split(","));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // A failure aborts class initialization, so no instance can be used and later uses of
            // the class also fail.
            throw new RuntimeException(e);
        }
    }

    @Override
    public BizDomain getDomain(String domainCode, int domainLevel) {
        switch (domainLevel) {
            case -1:
                return BizTable.getTableByCode(domainCode);
        }
        return null;
    }

    @Override
    public BizDomain getDomainByTable(String tableCode, int domainLevel) {
        switch (domainLevel) {
            case -1:
                // At table level the table code is itself the domain code, so this is the same
                // lookup as getDomain.
                return BizTable.getTableByCode(tableCode);
        }
        return null;
    }

    @Override
    public List<String> getDatePoints(int domainLevel) {
        switch (domainLevel) {
            case -1:
                return tableDatePoints;
        }
        return null;
    }

}
