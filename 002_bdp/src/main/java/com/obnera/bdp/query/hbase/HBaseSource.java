package com.obnera.bdp.query.hbase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

/**
 * One process-wide connection and admin, built at class load from the default HBase configuration.
 */
public class HBaseSource {

    private static final Log log = LogFactory.getLog(HBaseSource.class);

    private static Configuration conf = HBaseConfiguration.create();

    private static HConnection hconnection;

    private static HBaseAdmin hbaseadmin;

    static {
        // On failure only a warning is logged. getHConnection may then return null and tableExists
        // may throw NullPointerException.
        try {
            hconnection = HConnectionManager.createConnection(conf);
            hbaseadmin = new HBaseAdmin(conf);
        } catch (Exception e) {
            log.warn("创建Hbase连接失败", e);
        }
    }

    public static HConnection getHConnection() {
        return hconnection;
    }

    public static boolean tableExists(String tableName) throws Exception{
        return hbaseadmin.tableExists(tableName);
    }
}
