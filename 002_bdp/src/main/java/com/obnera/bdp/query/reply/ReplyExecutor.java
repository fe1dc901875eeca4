/*
 * Holds one shared pool, with a bounded queue, on which reply tasks run. The static initializer
 * starts it when the class loads and only logs a failure. execute and submit then hand tasks
 * straight to it.
 */
package com.obnera.bdp.query.reply;

import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.executor.CommonTaskExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ReplyExecutor {

	private static final Logger log = Logger.getLogger(ReplyExecutor.class);
	
	private static CommonTaskExecutor replyExecutor;
	
	static {
		try {
			startService();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}
	
	public static synchronized void startService() throws Exception {
		// Returns early when the pool exists, so repeated calls keep the first pool.
		if(replyExecutor!=null) return;
		replyExecutor = new CommonTaskExecutor(QueryConstant.replyCorePoolSize,
				QueryConstant.replyMaximumPoolSize, QueryConstant.replyKeepAliveSeconds, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(QueryConstant.replyMaximumQueueSize), true, null);
		// Lets even core threads end after the keep-alive time, so an idle pool can shrink to no
		// threads.
		replyExecutor.allowCoreThreadTimeOut(true);
	}
	
	protected static void execute(Runnable task){
		replyExecutor.execute(task);
	}
	
	protected static Future<?> submit(Runnable task){
		return replyExecutor.submit(task);
	}
		
	public static void printStatus() {
		log.info(new StringBuilder().append("ReplyActiveCount:").append(replyExecutor.getActiveCount())
				.append(" ReplyQueueSize:").append(replyExecutor.getQueue().size()).toString());
	}
	
}
