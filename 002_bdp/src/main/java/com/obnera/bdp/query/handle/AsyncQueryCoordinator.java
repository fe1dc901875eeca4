/*
 * Keeps a process-wide map from query id to AsyncQuery. Through that object, one thread waits for
 * a query result while another delivers the result or an error. Entries are added with put and
 * read with get. remove takes an entry out and marks it CLOSED.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResult;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AsyncQueryCoordinator {

	public static class AsyncQuery<T> {
		
		private QueryResult<T> queryResult;
		
		private QueryStatus status;
		
		/**
		 * Returns at once if a result is already set. Otherwise it waits up to milltimes once and
		 * throws HandleException if no result has arrived. For example, 1200000 is reported as
		 * 1200s.
		 */
		public synchronized void waitResponse(long milltimes) throws Exception {
			if(queryResult != null) return;
			wait(milltimes);
			if(queryResult == null) {
				throw new HandleException("查询超时，等待" + milltimes/1000 + "s");
			}
		}
		
		public synchronized void notifyRequest(QueryResult<T> queryResult) {
			this.queryResult = queryResult;
			notifyAll();
		}
		
		public synchronized void notifyRequestError(Exception e) {
			// An error is wrapped as a result, so a waiting thread wakes and returns instead of
			// timing out; the caller must check getError.
			queryResult = new QueryResult<T>();
			queryResult.setError(e);
			notifyAll();
		}

		public synchronized QueryResult<T> getQueryResult() {
			return queryResult;
		}
				
		public synchronized void setQueryResult(QueryResult<T> queryResult) {
			this.queryResult = queryResult;
		}

		public QueryStatus getStatus() {
			return status;
		}
	}
	
	private static final ConcurrentMap<String, AsyncQuery<DataRecord>> queryContext = new 
			ConcurrentHashMap<String, AsyncQuery<DataRecord>>();
	
	public static String generateQueryId() {
		// A random UUID shown as 32 hex characters with the dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	public static AsyncQuery<DataRecord> get(String queryId) {
		return queryContext.get(queryId);
	}
	
	public static void put(String queryId, AsyncQuery<DataRecord> queryCache) {
		queryContext.put(queryId, queryCache);
	}
	
	public static void remove(String queryId) {
		AsyncQuery<DataRecord> asyncQuery =  queryContext.remove(queryId);
		asyncQuery.status = QueryStatus.CLOSED;
	}
	
}
