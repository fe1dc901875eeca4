/*
 * Deletes every table the HBase cluster lists. It connects with the default HBase configuration,
 * then, for each name from listTableNames that still exists, disables and deletes it, closing the
 * admin at the end.
 */
package com.obnera.bdp.load.hbase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;

/**
 * 遍历所有Hbase表，并删除
 */
public class DeleteAllHbaseTable {

	private static Log logger = LogFactory.getLog(DeleteAllHbaseTable.class);

	public static void main(String[] args) throws Exception {
		HBaseAdmin admin = null;
		try {
			Configuration conf = HBaseConfiguration.create();
			admin = new HBaseAdmin(conf);

			TableName[] tableNames = admin.listTableNames();
			for (TableName tableName : tableNames) {
				logger.info("准备删除表："+tableName.getNameAsString());

				if (admin.tableExists(tableName)) {
					// HBase deletes only disabled tables, so the disable must come first.
					admin.disableTable(tableName);
					admin.deleteTable(tableName);

					logger.info("成功：删除表"+tableName.getNameAsString());
				}
			}
		} catch (Exception e) {
			// The first exception ends the loop and leaves later tables in place; it is logged,
			// not rethrown.
			logger.error(e.getMessage(), e);
		} finally {
			if (admin != null) {
				admin.close();
			}
		}
	}
}
