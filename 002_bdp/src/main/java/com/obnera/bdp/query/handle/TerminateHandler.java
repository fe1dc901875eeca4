/*
 * Finishes a call that ends a query. A logout returns with no reply. Otherwise the query's session
 * is cleared, after its migration tracker entry is deleted for a delete command. If the command
 * has a response command, a reply is sent whose header carries the module id, query id, task type
 * code and an empty error message.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.handle.migrate.MigrateTracker;
import com.obnera.bdp.query.reply.socket.SocketReplySender;

import java.util.HashMap;
import java.util.Map;

public class TerminateHandler {
	
	protected static void handleTerminate(Handle handle) throws Exception {
		Call call = handle.getCall();
		SocketReplySender replySender = handle.getReplySender();
		
		//下线连接
		if (Command.logout(call.getCommand())) {
			return;
		}
		if (call.getParam() != null) {
			String queryId = call.getParam().getQueryid();
			try {
				if (Command.del(call.getCommand())) {
					MigrateTracker.delete(queryId);
				}
			} finally {
				// Runs in finally, so the session is cleared even when the tracker delete throws.
				QuerySession.clearSession(queryId);
			}
		}
		
		Command responseCmd = SocketReplySender.getResponseCmd(call.getCommand());
		if (responseCmd != null) {
			Map<String, Object> buffHeader = null;
			if (call != null && call.getParam() != null) {
				buffHeader = new HashMap<String, Object>();
				buffHeader.put("moduleid", call.getParam().getModuleid());
				buffHeader.put("queryid", call.getParam().getQueryid());
				buffHeader.put("tasktype", call.getParam().getTasktype().code);
				buffHeader.put("errormsg", "");
			}
			replySender.response(responseCmd, buffHeader);
		}
	}
}
