/*
 * Maps each HBase table kind, identity with schema 1 and cell with schema 2, to its
 * HbaseTableConfig within a TableConfigGroup, and builds the concrete table name for a datetime.
 * The base getHtable methods read the identity config. CELL overrides both to read the cell
 * config, while IDENTITY inherits them. Every path throws a RuntimeException when the chosen
 * config is absent.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.config.HbaseTableConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.config.TableConfigGroup;

public enum HTableType {
	IDENTITY(1) {
		@Override
		public HbaseTableConfig getHbaseTableConfig(TableConfigGroup tabConfigGroup){
			HbaseTableConfig hbaseTabConfig = tabConfigGroup.getIdentityHtabConfig();
			if (hbaseTabConfig == null){
				throw new RuntimeException("未配置号码hbase表");
			}else{
				return hbaseTabConfig;
			}
		}
	},
	CELL(2) {
		@Override
		public HbaseTableConfig getHbaseTableConfig(TableConfigGroup tabConfigGroup) {
			HbaseTableConfig hbaseTabConfig = tabConfigGroup.getCellHtabConfig();
			if (hbaseTabConfig == null){
				throw new RuntimeException("未配置小区hbase表");
			}else{
				return hbaseTabConfig;
			}
		}
		
		@Override
		public String getHtable(String tabCode, long datetime){
			HbaseTableConfig hbaseTabConfig = TableConfig.getTableConfig(tabCode).getCellHtabConfig();
			if (hbaseTabConfig == null){
				throw new RuntimeException("未配置小区hbase表："+tabCode);
			}else{
				// The table period builds the name from the config's name prefix, its domain's
				// code and the datetime.
				return hbaseTabConfig.getTablePeriod().getHtable(hbaseTabConfig.getNamePrefix(), hbaseTabConfig.getBizDomain().getCode(), datetime);
			}
		}
		
		@Override
		public String getHtable(TableConfigGroup tabConfigGroup, long datetime){
			HbaseTableConfig hbaseTabConfig = tabConfigGroup.getCellHtabConfig();
			if (hbaseTabConfig == null){
				throw new RuntimeException("未配置小区hbase表");
			}else{
				return hbaseTabConfig.getTablePeriod().getHtable(hbaseTabConfig.getNamePrefix(), hbaseTabConfig.getBizDomain().getCode(), datetime);
			}
		}
	};
	
	public final int schema;
	
	private HTableType(int schema){
		this.schema = schema;
	}
	
	/**
	 * Each constant supplies its own lookup within the group, and each throws instead of returning
	 * null.
	 */
	public abstract HbaseTableConfig getHbaseTableConfig(TableConfigGroup tabConfigGroup);
	
	public String getHtable(String tabCode, long datetime){
		// Looks the table up by code first, and a missing identity config throws with that code in
		// the message.
		HbaseTableConfig hbaseTabConfig = TableConfig.getTableConfig(tabCode).getIdentityHtabConfig();
		if (hbaseTabConfig == null){
			throw new RuntimeException("未配置号码hbase表："+tabCode);
		}else{
			return hbaseTabConfig.getTablePeriod().getHtable(hbaseTabConfig.getNamePrefix(), hbaseTabConfig.getBizDomain().getCode(), datetime);
		}
	}
	
	public String getHtable(TableConfigGroup tabConfigGroup, long datetime){
		HbaseTableConfig hbaseTabConfig = tabConfigGroup.getIdentityHtabConfig();
		if (hbaseTabConfig == null){
			throw new RuntimeException("未配置号码hbase表");
		}else{
			return hbaseTabConfig.getTablePeriod().getHtable(hbaseTabConfig.getNamePrefix(), hbaseTabConfig.getBizDomain().getCode(), datetime);
		}
	}
}
