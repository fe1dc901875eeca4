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
	
	public static HConnection getHConnection(){
		return hconnection;
	}
	
	public static HBaseAdmin getHBaseAdmin(){
		return hbaseadmin;
	}
	
	public static boolean tableExists(String tableName) throws Exception{
		return hbaseadmin.tableExists(tableName);
	}
	
	public static HTableDescriptor getTableDescriptor(String tableName) throws Exception{
		// getBytes() encodes the name with the platform default charset.
		return hbaseadmin.getTableDescriptor(tableName.getBytes());
	}
	
	public static List<HRegionInfo> getTableRegions(String tableName) throws Exception{
		return hbaseadmin.getTableRegions(tableName.getBytes());
	}
}
