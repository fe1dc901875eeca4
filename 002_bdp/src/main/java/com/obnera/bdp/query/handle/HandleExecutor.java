/*
 * Holds one static thread pool for request-handling tasks. The pool is built once, when the class
 * loads, and is sized from QueryConstant settings with a bounded queue. Callers in this package
 * hand work to it through execute or submit.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.executor.CommonTaskExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class HandleExecutor {
	
	private static final Logger log = Logger.getLogger(HandleExecutor.class);
	
	private static CommonTaskExecutor executor;
	
	static {
		try {
			// A startup failure is only logged, so the class still loads even if the pool was not
			// built.
			startService();
		}
		catch(Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}
	
	public static synchronized void startService() throws Exception {
		if(executor != null)
			return;
		executor = new CommonTaskExecutor(QueryConstant.handleCorePoolSize, QueryConstant.handleMaximumPoolSize, 
				QueryConstant.handleKeepAliveSeconds, TimeUnit.SECONDS, 
				new LinkedBlockingQueue<Runnable>(QueryConstant.handleMaximumQueueSize), true, null);
		// Core threads may also time out, so an idle pool can shrink below its core size.
		executor.allowCoreThreadTimeOut(true);
	}
	
	protected static Runnable execute(Runnable r) {
		executor.execute(r);
		return r;
	}
	
	protected static Future<?> submit(Runnable r) {
		return executor.submit(r);
	}
	
	public static void printStatus() {
		log.info(new StringBuilder("HandleActiveCount:").append(executor.getActiveCount()).append(" HandleQueueSize:").append(executor.getQueue().size()).toString());
	}

}
