/*
 * Keeps a bounded map from query session to CacheValue and routes reads through it. Producers add
 * pages with putCache and mark completion with noticeCompleted. getResult serves a request from
 * the session's cache when present; otherwise it widens the request limit and runs a distributed
 * query directly. clearCache drops and releases a session's entry.
 */
package com.obnera.bdp.query.handle.cache;

import com.obnera.bdp.common.util.map.ConcurrentCachedMap;
import com.obnera.bdp.query.call.CallParam;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.handle.AsyncQueryHandler;
import com.obnera.bdp.query.handle.Handle;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.model.SyncKeeper;

import org.apache.log4j.Logger;

public class CacheWorker {
	
	private static final Logger log = Logger.getLogger(CacheWorker.class);
	
	private static final ConcurrentCachedMap<CacheKey, CacheValue> cachedMap;
	
	static {
		// A failure to build the map is rethrown as a RuntimeException, so the class fails to
		// initialize instead of running without a map.
		try {
			cachedMap = new ConcurrentCachedMap<CacheKey, CacheValue>(
					true, QueryConstant.cacheCapacity);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	public static void putCache(QuerySession session, QueryResult<DataRecord> result, long memLimit) throws Exception {
		CacheKey cacheKey = new CacheKey(session);
		CacheValue cacheValue = cachedMap.get(cacheKey);
		if (cacheValue == null) {
			cacheValue = new CacheValue(session.getQueryid());
			// Any value returned by put is cleared, so its memory and disk files are released.
			CacheValue removedCache = cachedMap.put(cacheKey, cacheValue);
			if (removedCache != null) {
				removedCache.clear();;
			}
		}
		cacheValue.put(result, memLimit);
	}
	
	public static void clearCache(QuerySession session) {
		CacheKey cacheKey = new CacheKey(session);
		CacheValue cacheValue = cachedMap.remove(cacheKey);
		if (cacheValue != null) {
			cacheValue.clear();;
		}
	}
	
	public static void noticeCompleted(QuerySession session) throws Exception {
		CacheKey cacheKey = new CacheKey(session);
		CacheValue cacheValue = cachedMap.get(cacheKey);
		if (cacheValue == null) {
			return ;
		}
		cacheValue.setCompleted(true);
	}
	
	public static QueryResult<DataRecord> getResult(Handle handle, SyncKeeper.SyncLock lock) throws Exception {
		QuerySession session = handle.getCall().getSession();
		CallParam callParam = handle.getCall().getParam();
		if (session == null) {
			throw new Exception("未初始化设置查询" + callParam.getQueryid());
		}
		int wsSize = callParam.getLimit();
		CacheValue cacheValue = null;
		// Without a cache entry, the limit becomes max(start + wsSize, getMutiplierLimit(wsSize));
		// for start 0 and limit 20 that is max(20, 100) = 100.
		if ((cacheValue = cachedMap.get(new CacheKey(session))) == null) {
			int start = callParam.getStart();
			//保持可扩展
			int mutiplierLimit = getMutiplierLimit(wsSize);
			int extendedLimit = start + wsSize;
			callParam.setLimit(extendedLimit > mutiplierLimit ? extendedLimit : mutiplierLimit);
			return AsyncQueryHandler.distributeQuery(handle, lock);
		}
		return cacheValue.get(handle, lock, wsSize);
	}
	
	public static int getMutiplierLimit(int reqSize) {
		// Five times the request size, capped at 100000; a request of 30000 gives 150000 and is
		// capped.
		int mutiplierLimit = reqSize * 5;
		return mutiplierLimit > 100000 ? 100000 : mutiplierLimit;
	}
}
