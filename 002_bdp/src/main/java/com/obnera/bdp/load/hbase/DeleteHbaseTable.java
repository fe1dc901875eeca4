/*
 * Deletes, for one table group and one or more days, the HBase tables that the enabled table
 * configurations map to for each day, plus that day's index table. For each date it walks every
 * BizTable, keeps configs whose HBase flag is on and whose group matches, and gathers the identity
 * and cell table names into an ordered set. It then disables and deletes each name that exists
 * before handling the index table.
 */
package com.obnera.bdp.load.hbase;

import com.obnera.bdp.common.config.HbaseTableConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.ClusterConstant;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;

/**
 * 按表组删除指定日期的Hbase表及索引表
 * 参数：表组 日期1 日期2 ...（日期格式yyyy-MM-dd）
 */
public class DeleteHbaseTable {

	private static Log logger = LogFactory.getLog(DeleteHbaseTable.class);

	public static void main(String[] args) throws Exception {
		HBaseAdmin admin = null;
		try {
			Configuration conf = HBaseConfiguration.create();
			admin = new HBaseAdmin(conf);

			// Arguments are the group followed by the dates. With only a group the date loop does
			// nothing; with no arguments args[0] throws and the error is logged.
			String tabGroup = args[0];
			List<String> dates = Arrays.asList(args);
			dates = dates.subList(1, dates.size());
			for(String dateDel : dates) {
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
				// Parsed in the JVM's default time zone, so the timestamp is that day's local
				// midnight. A malformed date throws, which also stops every date after it.
				long timestampDel = sf.parse(dateDel).getTime();
				
				// The set drops duplicates when several configs resolve to the same table name, so
				// each table is deleted once.
				Set<TableName> tableNameSet = new LinkedHashSet<>();
				for (BizTable bizTab : BizTable.getBizTableArrayAll()) {
					TableConfig tabConfig = TableConfig.getTableConfig(bizTab.tabCode);
					if(tabConfig != null) {
						if(tabConfig.getHbaseEnable() == false) {
							continue;
						}
						if(tabGroup != null && !tabConfig.getTabGroup().equals(tabGroup)) {
							continue;
						}
						HbaseTableConfig hbaseTabConfig = tabConfig.getIdentityHtabConfig();
						if(hbaseTabConfig != null) {
							BizDomain bizDomain = hbaseTabConfig.getBizDomain();
							// The name comes from the period's getHtable for this prefix, domain
							// code and day. Unlike HbaseTableTask, no lastMode or saved-days check
							// applies here.
							String tname = hbaseTabConfig.getTablePeriod().getHtable(hbaseTabConfig.getNamePrefix(), bizDomain.getCode(), timestampDel);
							TableName tableName = TableName.valueOf(tname);
							tableNameSet.add(tableName);
						}
						hbaseTabConfig = tabConfig.getCellHtabConfig();
						if(hbaseTabConfig != null) {
							BizDomain bizDomain = hbaseTabConfig.getBizDomain();
							String tname = hbaseTabConfig.getTablePeriod().getHtable(hbaseTabConfig.getNamePrefix(), bizDomain.getCode(), timestampDel);
							TableName tableName = TableName.valueOf(tname);
							tableNameSet.add(tableName);
						}
					}
				}
				
				for (TableName tableName : tableNameSet) {
					logger.info("准备删除表："+tableName.getNameAsString());
		
					if (admin.tableExists(tableName)) {
						admin.disableTable(tableName);
						admin.deleteTable(tableName);
		
						logger.info("成功：删除表"+tableName.getNameAsString());
					}
				}
				// The index table name takes no domain code, only the shared index base name and
				// the day.
				String tname = ClusterConstant.INDEX_HTABLE_PERIOD.getHtable(ClusterConstant.INDEX_HTABLE_NAME_BASE, null, timestampDel);
				TableName tableName = TableName.valueOf(tname);
				logger.info("准备删除表："+tableName.getNameAsString());
	
				if (admin.tableExists(tableName)) {
					admin.disableTable(tableName);
					admin.deleteTable(tableName);
	
					logger.info("成功：删除表"+tableName.getNameAsString());
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (admin != null) {
				admin.close();
			}
		}
	}
}
