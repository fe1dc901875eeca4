/*
 * Holds the static query thread pool and a SyncKeeper that hands out per-queryid locks.
 * QueryHandler pairs each register with a cancel in a finally block and reads the lock's count to
 * spot a second request for the same queryid; query tasks run on the pool through execute or
 * submit.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.executor.CommonTaskExecutor;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.model.SyncKeeper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class QueryExecutor {
	
	private static final Logger log = Logger.getLogger(QueryExecutor.class);
	
	private static CommonTaskExecutor queryExecutor;
	
	private static SyncKeeper syncKeeper = new SyncKeeper();
	
	static {
		try {
			startService();
		}
		catch(Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}
	
	public static SyncKeeper.SyncLock register(String queryid) {
		return syncKeeper.register(queryid);
	}
	
	public static void cancel(String queryid) {
		syncKeeper.cancel(queryid);
	}
	
	/**
	 * Creates the pool only once. The static block calls it at class load and logs a failure
	 * rather than rethrowing it.
	 */
	public static synchronized void startService() throws Exception {
		if(queryExecutor != null)
			return;
		queryExecutor = new CommonTaskExecutor(QueryConstant.queryCorePoolSize, QueryConstant.queryMaximumPoolSize, 
				QueryConstant.queryKeepAliveSeconds, TimeUnit.SECONDS, 
				new LinkedBlockingQueue<Runnable>(QueryConstant.queryMaximumQueueSize), true, null);
		queryExecutor.allowCoreThreadTimeOut(true);
	}
	

	protected static void execute(Runnable r) {
		queryExecutor.execute(r);
	}
	
	protected static Future<QueryResult<DataRecord>> submit(Callable<QueryResult<DataRecord>> r) {
		return queryExecutor.submit(r);
	}
	
	protected static void printStatus() {
		log.info(new StringBuilder("QueryActiveCount:").append(queryExecutor.getActiveCount()).append(" QueryQueueSize:").append(queryExecutor.getQueue().size()).toString());
	}
	
}
