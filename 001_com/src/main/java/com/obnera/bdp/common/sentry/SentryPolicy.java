/*
 * Holds the inputs for one policy file: user-to-group and group-to-role mappings, a database set
 * and the role set. SentryPolicyBuilder reads groupRoles and roles and adds an admin group and
 * role to them, so both must be non-null and mutable before a policy is passed in. Class loading
 * reads fs.defaultFS once into HDFS_SCHEMA.
 */
package com.obnera.bdp.common.sentry;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * SentryPolicy
 */
public class SentryPolicy {

    private static final Log log = LogFactory.getLog(SentryPolicy.class);

    public static final String DEFAULT_SERVER = "server1";

    public static final String FILE_SCHEMA = "file://";

    public static final String HDFS_SCHEMA;

    static {
        // Runs at class load; a missing or empty fs.defaultFS in the Hadoop configuration on the
        // classpath makes class initialisation fail instead of leaving HDFS_SCHEMA unset.
        try {
            Configuration conf = new Configuration();
            HDFS_SCHEMA = conf.get("fs.defaultFS");
            if (HDFS_SCHEMA == null || "".equals(HDFS_SCHEMA)) {
                throw new Exception("配置未知:fs.defaultFS");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private Map<SUser, List<SGroup>> userGroups;
    private Set<String> databases;
    private Map<SGroup, List<SRole>> groupRoles;
    private Set<SRole> roles;

    public Map<SUser, List<SGroup>> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(Map<SUser, List<SGroup>> userGroups) {
        this.userGroups = userGroups;
    }

    public Set<String> getDatabases() {
        return databases;
    }

    public void setDatabases(Set<String> databases) {
        this.databases = databases;
    }

    public Map<SGroup, List<SRole>> getGroupRoles() {
        return groupRoles;
    }

    public void setGroupRoles(Map<SGroup, List<SRole>> groupRoles) {
        this.groupRoles = groupRoles;
    }

    public Set<SRole> getRoles() {
        return roles;
    }

    public void setRoles(Set<SRole> roles) {
        this.roles = roles;
    }
    
}
