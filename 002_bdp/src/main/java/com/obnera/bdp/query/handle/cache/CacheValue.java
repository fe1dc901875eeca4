/*
 * Holds one query's cached rows as consecutive units. MetaCache records each unit's position in
 * the overall result, and MemStore keeps the rows in memory, spilling units to disk past a record
 * limit. put appends a page under the write lock. get reads a window of rows under the read lock
 * and, when the cache is short and the query is not yet completed, fetches the rest through a
 * distributed query. clear empties both stores.
 */
package com.obnera.bdp.query.handle.cache;

import com.obnera.bdp.query.call.CallParam;
import com.obnera.bdp.query.handle.AsyncQueryHandler;
import com.obnera.bdp.query.handle.Handle;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ItemRange;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.model.SyncKeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class CacheValue {
	
	private static final Logger log = Logger.getLogger(CacheValue.class);
	
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);
	
	private final Lock write = lock.writeLock();
	
	private final Lock read = lock.readLock();
	
	private String queryId;
	
	private MetaCache meta;
	
	private MemStore memStore;
	
	/**
	 * Set through setCompleted; while false, a short read from the cache is topped up by a new
	 * query.
	 */
	private boolean completed;
	
	public CacheValue(String queryId) {
		this.queryId = queryId;
		meta = new MetaCache(queryId);
		memStore = new MemStore(meta);
	}

	protected void put(QueryResult<DataRecord> result, long memLimit) throws Exception {
        write.lock();
        try {
    		List<DataRecord> records = result.getRows();
    		// The unit index passed is sizeUnit() before addUnit, which is the index the new unit
    		// receives. The unit starts at the current total, so units stay contiguous.
    		String memKey = memStore.addStore(meta.sizeUnit(), records, memLimit);
    		MetaCache.CacheUnit<DataRecord> cacheUnit = meta.new CacheUnit<DataRecord>(
    				meta.getTotal(), records.size());
    		cacheUnit.setMemKey(memKey);
    		meta.addUnit(cacheUnit);
    		log.debug(queryId + "------>memTotal:" + memStore.getTotal() + 
    				" cacheTotal:" + meta.getTotal());
        } finally {
            write.unlock();
        }
	}
	
	protected void clear() {
        write.lock();
        try {
        	try {
        		memStore.clear();
        	} catch(Exception e) {
        		log.warn(queryId + "------>delete memstore:" + e.getMessage(), e);
        	}
        	meta.clear();
    		log.debug(queryId + "------>clear cache");
        } finally {
            write.unlock();
        }
	}
	
	protected QueryResult<DataRecord> get(Handle handle, SyncKeeper.SyncLock lock, int wsSize) throws Exception {
		int start = handle.getCall().getParam().getStart();
		List<DataRecord> respRecords = new ArrayList<DataRecord>();
		read.lock();
		try {
			// offset is the position in the overall result; after a unit is copied to its end,
			// offset equals the next unit's start, so reading continues there. Example: units
			// [0,100) and [100,200), start 150, wsSize 80: the first unit is skipped, the second
			// yields its rows 50 to 99, and the loop ends with 50 rows.
			FOR: for (int index = 0, offset = start; index < meta.sizeUnit(); index++) {
				MetaCache.CacheUnit<DataRecord> unit = meta.getUnit(index);
				if (offset >= unit.getStart() && offset < unit.getStart() + unit.getLength()) {
					List<DataRecord> records = memStore.getStore(index, unit, wsSize*10);
					//数据整体偏移量，记录在当单元中的相对偏移量
					for (int i = offset - unit.getStart(); i < records.size(); i++) {
						respRecords.add(records.get(i));
						offset++;
						if (respRecords.size() >= wsSize) {
							break FOR;
						}
					}
				}
			}
		} finally {
			read.unlock();
		}
		int cacheGetSize = respRecords.size();
		log.debug(queryId + "------>get cache size:" + cacheGetSize);
		//数据不满足ws，且数据未query完成
		if (cacheGetSize < wsSize && !completed) {
			int cacheTotal = meta.getTotal();
			CallParam callParam = handle.getCall().getParam();
			//保持可扩展
			int mutiplierLimit = CacheWorker.getMutiplierLimit(wsSize);
			// Continuing the example: cacheTotal is 200, the multiplier limit is 400 and start +
			// wsSize - cacheTotal is 30, so the limit becomes 400. The range is (0, 30, 80), since
			// start lies inside the cache.
			int extendedLimit = start + wsSize - cacheTotal;
			callParam.setLimit(extendedLimit > mutiplierLimit ? extendedLimit : mutiplierLimit);
			handle.setItemRange(new ItemRange(
					(start < cacheTotal) ? 0 : (start - cacheTotal),
					wsSize - respRecords.size(), wsSize));
			QueryResult<DataRecord> secondResult = AsyncQueryHandler.distributeQuery(handle, lock);
			List<DataRecord> secondRecords = secondResult.getRows();
			for (int i = 0; i < secondRecords.size(); i++) {
				respRecords.add(secondRecords.get(i));
			}
			log.debug(queryId + "------>get query size:" + (respRecords.size() - cacheGetSize));
		}
		QueryResult<DataRecord> result = new QueryResult<DataRecord>();
		result.setRows(respRecords);
		return result;
	}
	
	protected void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
