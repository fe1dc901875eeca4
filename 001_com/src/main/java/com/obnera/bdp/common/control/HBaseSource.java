/*
 * Keeps one process-wide HBase connection and one admin, both built from the default
 * HBaseConfiguration, and answers table existence, descriptor and region queries through the
 * admin. Both handles are static and shared by every caller, and the synchronized null checks keep
 * concurrent first callers from each building their own.
 */
package com.obnera.bdp.common.control;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

public class HBaseSource {
	private static final Log log = LogFactory.getLog(HBaseSource.class);
	private static Configuration conf = HBaseConfiguration.create();
	private static HConnection hconnection;
	private static HBaseAdmin hbaseadmin;
	static{
		try{
			hconnection = HConnectionManager.createConnection(conf);
			hbaseadmin = new HBaseAdmin(conf);
		}catch(Exception e){
			log.warn("创建Hbase连接失败",e);
		}
	}
	
	// On failure in the static block only a warning is logged; the connection and the admin are
	// made again on next use.
	public static synchronized HConnection getHConnection(){
		if(hconnection == null){
			try{
				hconnection = HConnectionManager.createConnection(conf);
			}catch(Exception e){
				log.warn("创建Hbase连接失败",e);
			}
		}
		// This can still return null when creation fails again, because the failure is only
		// logged.
		return hconnection;
	}
	
	/**
	 * Unlike getHConnection, a creation failure here propagates to whoever called the query
	 * methods.
	 */
	private static synchronized HBaseAdmin admin() throws Exception{
		if(hbaseadmin == null){
			hbaseadmin = new HBaseAdmin(conf);
		}
		return hbaseadmin;
	}
	
	public static HBaseAdmin getHBaseAdmin(){
		// Returns the field as it is, without lazy creation, so it is null when the static block
		// failed and no query has run since.
		return hbaseadmin;
	}
	
	public static boolean tableExists(String tableName) throws Exception{
		return admin().tableExists(tableName);
	}
	
	public static HTableDescriptor getTableDescriptor(String tableName) throws Exception{
		// The table name is turned into bytes with the platform default charset.
		return admin().getTableDescriptor(tableName.getBytes());
	}
	
	public static List<HRegionInfo> getTableRegions(String tableName) throws Exception{
		return admin().getTableRegions(tableName.getBytes());
	}
}
