package com.obnera.bdp.query.reply.ws;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.handle.AsyncQueryCoordinator;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.reply.Reply;
import com.obnera.bdp.query.reply.cache.TargetPerformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects every record of one query in memory and hands the whole list over in one go at finish,
 * unless the query failed.
 */
public class WsTargetPerformer implements TargetPerformer {

	private List<DataRecord> recordReturn = new ArrayList<>();

	public WsTargetPerformer() {
	}

	@Override
	public int exchange(Call call, Reply reply, DataRecord record) throws Exception {
		recordReturn.add(record);
		// Returns the running total of records collected so far.
		return recordReturn.size();
	}
	
	@Override
	public void finish(Call call) throws Exception {
		String queryId = call.getParam().getQueryid();
		// A failed query hands nothing over: the tracker has already notified its error.
		if (call.getException() == null)
			notifyRequest(queryId);
	}
	
	private void notifyRequest(String queryId) {
		QueryResult<DataRecord> result = new QueryResult<DataRecord>();
		
		result.setRows(recordReturn);
		
		AsyncQueryCoordinator.AsyncQuery<DataRecord> asyncQuery = AsyncQueryCoordinator.get(queryId);
		// If no async query is registered under this id, the collected rows are dropped.
		if (asyncQuery != null) {
			asyncQuery.notifyRequest(result);
		}
	}
}
