package com.obnera.bdp.common.inputformat.parquet;

public class HiveConstant {
	
	/**
	 * Ends with '/', so a name appended to it needs no separator.
	 */
	public final static String hive_rootpath = "/user/hive/warehouse/xdr.db/";
	
	/* hive region info loop time*/
	public final static long hive_region_period = 300000L;

}
