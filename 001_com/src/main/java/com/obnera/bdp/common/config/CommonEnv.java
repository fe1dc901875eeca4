/*
 * Copies the JDBC and region settings from CommonConfig into static fields once, at class
 * initialization, which also forces CommonConfig to load.
 */
package com.obnera.bdp.common.config;

import org.apache.log4j.Logger;

public class CommonEnv {
	
	public static final Logger log = Logger.getLogger(CommonEnv.class);
	
	/********* jdbc *********/
	public static boolean jdbcConfigEnabled = false;
	public static String jdbcDriverClass = null;
	public static String jdbcDatabaseUsername = null;
	public static String jdbcDatabasePassword = null;
	public static String jdbcDatabaseUrl = null;
	public static boolean localConfigEnabled_Region = false;
	
	
	static {
		
		// Absent keys leave the booleans false and the strings null. parseBoolean gives true only
		// for "true" in any case, so "yes" or "1" yield false. An exception here is logged and
		// rethrown unchecked, so the class fails to initialize.
		try {
			
			String jdbcConfigEnabled = CommonConfig.getProperty("jdbcConfigEnabled");
			if(jdbcConfigEnabled != null) CommonEnv.jdbcConfigEnabled = Boolean.parseBoolean(jdbcConfigEnabled);
			
			jdbcDriverClass = CommonConfig.getProperty("jdbcDriverClass");
			jdbcDatabaseUsername = CommonConfig.getProperty("jdbcDatabaseUsername");
			jdbcDatabasePassword = CommonConfig.getProperty("jdbcDatabasePassword");
			jdbcDatabaseUrl = CommonConfig.getProperty("jdbcDatabaseUrl");
			// tableRegion.properties gives the region counts (BizTable modes) only when this is "true"
			String regionConfig = CommonConfig.getProperty("localConfigEnabled_Region");
			if(regionConfig != null) CommonEnv.localConfigEnabled_Region = Boolean.parseBoolean(regionConfig);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
	}
	

}
