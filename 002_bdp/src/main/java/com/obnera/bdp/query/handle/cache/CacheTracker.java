/*
 * Tracker hooks for cached queries: validation always passes, and the begin and end hooks do
 * nothing. On completion, once every part of the session is done, the session's cache entry is
 * marked completed, so later reads stop topping up with fresh queries. On error, the call's
 * exception is passed to the asynchronous query registered under the query id, if one exists.
 */
package com.obnera.bdp.query.handle.cache;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.handle.AsyncQueryCoordinator;
import com.obnera.bdp.query.handle.IQueryTracker;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;

import org.apache.log4j.Logger;

public class CacheTracker implements IQueryTracker {
	
	private static final Logger log = Logger.getLogger(CacheTracker.class);

	@Override
	public boolean validate(Call call) throws Exception {
		return true;
	}

	@Override
	public void beginon(Call call) throws Exception {
	}

	@Override
	public void complete(Call call) throws Exception {
		String queryId = call.getParam().getQueryid();
		QuerySession session = call.getSession();
		if (QuerySession.isClosed(session)) {
			log.info(queryId + "------>query stopped");
		}
		if (session.allCompleted()) {
			CacheWorker.noticeCompleted(call.getSession());
		}
	}

	@Override
	public void exception(Call call) throws Exception {
		AsyncQueryCoordinator.AsyncQuery<DataRecord> asyncQuery = 
				AsyncQueryCoordinator.get(call.getParam().getQueryid());
		if (asyncQuery != null) {
			asyncQuery.notifyRequestError(call.getException());
		}
	}

	@Override
	public void endoff(Call call) throws Exception {
	}

}
