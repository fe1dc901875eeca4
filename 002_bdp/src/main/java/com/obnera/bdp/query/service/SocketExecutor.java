/*
 * Holds one shared thread pool for socket work, built when the class loads from the socket pool
 * settings. execute and submit pass a task to the pool only while fewer threads are active than
 * the maximum pool size. Otherwise they return null and the task does not run.
 */
package com.obnera.bdp.query.service;

import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.executor.CommonTaskExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Deprecated
public class SocketExecutor {
	
	private static final Logger log = Logger.getLogger(SocketExecutor.class);

	private static CommonTaskExecutor socketExecutor;
	
	static {
		try {
			startService();
		} catch (Exception e) {
			// A start failure is only logged, which leaves the pool null.
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * The synchronized null check means repeated calls create the pool only once.
	 */
	public static synchronized void startService() throws Exception {
		if (socketExecutor != null)
			return;
		socketExecutor = new CommonTaskExecutor(QueryConstant.socketCorePoolSize, QueryConstant.socketMaximumPoolSize,QueryConstant.socketKeepAliveSeconds, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(QueryConstant.socketMaximumQueueSize), true, null);
		socketExecutor.allowCoreThreadTimeOut(true);
	}
	
	protected static Runnable execute(Runnable task) {
		// With a maximum of 10, ten active threads make this return null even if the queue has
		// room.
		if (socketExecutor.getActiveCount() >= socketExecutor.getMaximumPoolSize())
			return null;
		socketExecutor.execute(task);
		return task;
	}
	@SuppressWarnings("rawtypes")
	protected static Future<?> submit(Runnable task) {
		if (socketExecutor.getActiveCount() >= socketExecutor.getMaximumPoolSize())
			return null;
		return socketExecutor.submit(task);
	}
	
	public static void printStatus(){
		log.info("SocketActiveCount:"+socketExecutor.getActiveCount()+" SocketQueueSize:"+socketExecutor.getQueue().size());
	}

}
