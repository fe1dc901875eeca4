/*
 * Fixed Spark query settings: the response wait for each submitted query, and the loopback port
 * read once from query properties.
 */
package com.obnera.bdp.query.spark;

import com.obnera.bdp.query.common.QueryConstant;

import org.apache.log4j.Logger;

/**
 * spark公共变量：查询超时、本地连接端口等
 */
public class SparkConstant {
	private static final Logger log = Logger.getLogger(SparkConstant.class);
	
	public static final String delimiter = ",";
	/**
	 * 20 × 60 × 1000 = 1,200,000 ms, passed to the wait for each submitted query.
	 */
	public static final long QUERY_TIMEOUT = 20 * 60 * 1000; //20 min
	public static int LOCAL_CONNECTION_PORT;
	
	static{
        try {
        	String localPortValue = QueryConstant.getProperty("spark.connection.port");
        	LOCAL_CONNECTION_PORT = localPortValue != null ? Integer.parseInt(localPortValue) : -1;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// A non-numeric port value fails class initialization, so any first use of these
			// constants throws instead of running with no port.
			throw new RuntimeException(e);
		}
	}
}
