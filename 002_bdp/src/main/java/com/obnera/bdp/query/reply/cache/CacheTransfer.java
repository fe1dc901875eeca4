/*
 * Passes records in a requested window to a TargetPerformer and buffers every record into chunks
 * that go to the session cache. offset counts records across all replies, so the window begins at
 * the item range's start. Once the performer reports limit records it is finished, and later
 * records are only cached. cleanup finishes the performer if the window never filled and flushes
 * the last chunk.
 */
package com.obnera.bdp.query.reply.cache;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.handle.cache.CacheWorker;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ItemRange;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.reply.IReplyTransfer;
import com.obnera.bdp.query.reply.Reply;

import java.util.ArrayList;
import java.util.List;

public class CacheTransfer implements IReplyTransfer {
	
	private TargetPerformer targetTransfer;
	
	private List<DataRecord> recordUnit;
	
	private boolean retured;
	
	private int offset;
	
	private long memLimit;
	
	public CacheTransfer(TargetPerformer targetTransfer) {
		this.recordUnit = new ArrayList<DataRecord>();
		this.targetTransfer = targetTransfer;
	}

	@Override
	public void exchange(Call call, Reply reply) throws Exception {
		ItemRange itemRange = reply.getConditionWrapper().getItemRange();
		memLimit = itemRange.getReqLimit() * 10;
		int startGet = itemRange.getStart();
		int limitGet = itemRange.getLimit();
		// The chunk size is three times the limit, capped at 15000 unless the limit alone is
		// larger. A limit of 2000 gives 6000, a limit of 8000 gives 15000, and a limit of 20000
		// gives 20000.
		int cacheUnitSize = limitGet * 3;
		if(cacheUnitSize>15000){
			cacheUnitSize = 15000 < limitGet
					? limitGet : 15000;
		}
		for (DataRecord record : reply.getRecordLst()) {
			recordUnit.add(record);
			if (!retured) {
				if (offset>=startGet) {
					int count = targetTransfer.exchange(call, reply, record);
					if (count >= limitGet) {
						targetTransfer.finish(call);
						retured = true;
					}
				}
			}
			if (recordUnit.size() >= cacheUnitSize) {
				cacheRecords(call.getSession(),memLimit);
			}
			offset++;
		}
	}

	@Override
	public void setup(Call call) throws Exception {
		
	}

	@Override
	public void cleanup(Call call) throws Exception {
		if(!retured){
			targetTransfer.finish(call);
			retured=true;
		}
		if (!recordUnit.isEmpty()) {
			cacheRecords(call.getSession(),memLimit);
		}
	}
	
	private void cacheRecords(QuerySession session,long memLimit) throws Exception{
		QueryResult<DataRecord> result = new QueryResult<DataRecord>();
		result.setRows(this.recordUnit);
		CacheWorker.putCache(session, result,memLimit);
		this.recordUnit = new ArrayList<DataRecord>();
	}

}
