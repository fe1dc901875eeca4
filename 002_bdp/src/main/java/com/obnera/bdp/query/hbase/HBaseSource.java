/*
 * Holds one process-wide HBase connection and admin. Both are created when the class loads, from
 * the default HBase configuration. If creating them fails, each is created again on first use.
 */
package com.obnera.bdp.query.hbase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

public class HBaseSource {

    private static final Log log = LogFactory.getLog(HBaseSource.class);

    private static Configuration conf = HBaseConfiguration.create();

    private static HConnection hconnection;

    private static HBaseAdmin hbaseadmin;

    static {
        // On failure only a warning is logged. getHConnection and tableExists try again on next use.
        try {
            hconnection = HConnectionManager.createConnection(conf);
            hbaseadmin = new HBaseAdmin(conf);
        } catch (Exception e) {
            log.warn("创建Hbase连接失败", e);
        }
    }

    /**
     * Synchronized so that concurrent callers create at most one connection. It returns null if
     * creating the connection fails again, because the failure is only logged.
     */
    public static synchronized HConnection getHConnection() {
        if (hconnection == null) {
            try {
                hconnection = HConnectionManager.createConnection(conf);
            } catch (Exception e) {
                log.warn("创建Hbase连接失败", e);
            }
        }
        return hconnection;
    }

    public static boolean tableExists(String tableName) throws Exception{
        // Only the lazy creation of the admin is locked. The tableExists call runs outside the
        // lock, and an exception from creating the admin is passed on to the caller.
        synchronized (HBaseSource.class) {
            if (hbaseadmin == null) {
                hbaseadmin = new HBaseAdmin(conf);
            }
        }
        return hbaseadmin.tableExists(tableName);
    }
}
