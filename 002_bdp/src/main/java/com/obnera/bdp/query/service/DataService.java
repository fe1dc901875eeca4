/*
 * Starts the query service parts in a fixed order: controller init, Spark connection, cache
 * inspector, socket and web service reactors, then the updater. An exception skips the remaining
 * steps and is only logged.
 */
package com.obnera.bdp.query.service;

import com.obnera.bdp.backend.MsisdnImsiUpdater;
import com.obnera.bdp.query.coordination.MiddleController;
import com.obnera.bdp.query.spark.SparkAdapter;

import org.apache.log4j.Logger;

public class DataService {

	private static Logger log = Logger.getLogger(DataService.class);

    public static void main(String args[]) {
    	startup();
    }
	
	/**
	 * 数据服务启动
	 */
	public static void startup(){
		log.info("服务启动\u2026\u2026\u2026\u2026\u2026\u2026");
		try {
			MiddleController.init();
			SparkAdapter.getInstance().startupConnection();
			ServiceCacheInspector.startup();
			SocketMainReactor.startup();
			WebServiceReactor.startup();
			MsisdnImsiUpdater.startup();
		    log.info("服务启动完成");
		}catch (Exception ex){
			log.error("服务启动失败", ex);
		}
	}
	
}
