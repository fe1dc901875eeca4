/*
 * Socket query tracker for streamed queries, whose end is signalled by a separate MSG_END message.
 * Requests other than MSG_GETDATA are acknowledged first. After the last part completes, it sends
 * MSG_END and clears the session. An optional CacheTracker follows each lifecycle stage when
 * cached is true.
 */
package com.obnera.bdp.query.handle.socket;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.IQueryTracker;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.handle.cache.CacheTracker;
import com.obnera.bdp.query.reply.socket.SocketReplySender;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SocketTracker implements IQueryTracker {
	
	private static final Logger log = Logger.getLogger(SocketTracker.class);
	
	protected SocketReplySender replySender;

	private CacheTracker cacheTracker;
	
	public SocketTracker(SocketReplySender replySender, boolean cached) {
		this.replySender = replySender;
		if(cached){
			cacheTracker=new CacheTracker();
		}
	}

	@Override
	public boolean validate(Call call) throws Exception {
		QuerySession session = call.getSession();
		// Unlike the short tracker, a request on an exhausted session is an error, which the
		// HandleException reports.
		if (session.allCompleted()) {
			throw new HandleException("没有更多数据");
		}
		return true;
	}

	@Override
	public void beginon(Call call) throws Exception {
		if (call.getCommand() != Command.MSG_GETDATA) {
			replySender.response(SocketReplySender.getResponseCmd(call.getCommand()), call.getReqCmdData());
		}
		if (cacheTracker != null)
			cacheTracker.beginon(call);
	}

	@Override
	public void complete(Call call) throws Exception {
		String queryId = call.getParam().getQueryid();
		QuerySession session = call.getSession();
		// A stopped session is left as is, with no MSG_END, no cache step and no session clearing
		// here.
		if (QuerySession.isClosed(session)) {
			log.info(queryId + "------>query stopped");
			return;
		}
		if (cacheTracker != null)
			cacheTracker.complete(call);
		// The reply copies the request data, and clearing the session afterwards frees it once the
		// final message is sent.
		if (session.allCompleted()) {
			Map<String, Object> respData = new HashMap<>(call.getReqCmdData());
			replySender.response(Command.MSG_END, respData);
			QuerySession.clearSession(queryId);
		}
	}

	@Override
	public void exception(Call call) throws Exception {
		// The error reply is sent before the cache is told, so the client hears of the failure
		// even if the cache step throws.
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
