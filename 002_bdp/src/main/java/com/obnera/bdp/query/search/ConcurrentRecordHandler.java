/*
 * Record handler that runs split notifications and record intake on the handler's own monitor, so
 * concurrent split tasks feeding one query update the shared progress one at a time. Each override
 * only wraps the base method in synchronized.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.reply.ReplyWorker;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitSearchTask;

public class ConcurrentRecordHandler extends RecordHandler {

	public ConcurrentRecordHandler(SearchConditionWrapper conditionWrapper, ReplyWorker replyWorker,
			RecordFilter recordFilter, QuerySession session) {
		super(conditionWrapper, replyWorker, recordFilter, session);
	}

	@Override
	public synchronized void nextSplit(SplitSearchTask task, SplitPointer splitPointer) throws Exception {
		super.nextSplit(task, splitPointer);
	}

	@Override
	public synchronized void completeSplit(SplitSearchTask task, SplitPointer splitPointer) throws Exception {
		super.completeSplit(task, splitPointer);
	}
	
	/**
	 * Locking matters most here: the base method's increment, limit check, buffer add and batch
	 * swap must run as one unit across tasks.
	 */
	@Override
	public synchronized RecordAllow nextRecord(DataRecord record, ResultProgress queryProgress, SplitPointer splitPointer)
			throws Exception {
		return super.nextRecord(record, queryProgress, splitPointer);
	}
}
