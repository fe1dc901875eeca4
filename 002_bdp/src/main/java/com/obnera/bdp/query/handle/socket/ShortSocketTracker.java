/*
 * Socket query tracker for request–reply fetches, where each data request is answered even when no
 * rows remain. Once every part of the session has completed, it replies with an empty data list
 * instead of failing. An optional CacheTracker, created when cached is true, is called from each
 * lifecycle stage that runs while the session is open.
 */
package com.obnera.bdp.query.handle.socket;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.IQueryTracker;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.handle.cache.CacheTracker;
import com.obnera.bdp.query.reply.socket.SocketReplySender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ShortSocketTracker implements IQueryTracker {
	
	private static final Logger log = Logger.getLogger(ShortSocketTracker.class);
	
	protected SocketReplySender replySender;

	private CacheTracker cacheTracker;
	
	public ShortSocketTracker(SocketReplySender replySender, boolean cached) {
		this.replySender = replySender;
		if(cached){
			cacheTracker=new CacheTracker();
		}
	}

	@Override
	public boolean validate(Call call) throws Exception {
		QuerySession session = call.getSession();
		// An already exhausted session gets an empty data reply, and returning false tells the
		// caller not to run the query.
		if (session.allCompleted()) {
			Map<String, Object> repsMap = new HashMap<>(call.getReqCmdData());
			repsMap.put("data", new ArrayList<>());
			replySender.response(Command.MSG_GETDATA_REP, repsMap);
			return false;
		}
		return true;
	}

	@Override
	public void beginon(Call call) throws Exception {
		if (cacheTracker != null)
			cacheTracker.beginon(call);
	}

	@Override
	public void complete(Call call) throws Exception {
		String queryId = call.getParam().getQueryid();
		QuerySession session = call.getSession();
		// A closed session gets no reply and skips the cache step.
		if (QuerySession.isClosed(session)) {
			log.info(queryId + "------>query stopped");
			return;
		}
		if (cacheTracker != null)
			cacheTracker.complete(call);
		// isResponsed stops a second reply when one was already sent for this call.
		if (session.allCompleted() && !call.isResponsed()) {
			Map<String, Object> repsMap = new HashMap<>(call.getReqCmdData());
			repsMap.put("data", new ArrayList<>());
			replySender.response(Command.MSG_GETDATA_REP, repsMap);
		}
	}

	@Override
	public void exception(Call call) throws Exception {
		replySender.replyError(call.getCommand(), call, call.getException());
		if (cacheTracker != null)
			cacheTracker.exception(call);
	}

	@Override
	public void endoff(Call call) throws Exception {
		if (cacheTracker != null)
			cacheTracker.endoff(call);
	}

}
