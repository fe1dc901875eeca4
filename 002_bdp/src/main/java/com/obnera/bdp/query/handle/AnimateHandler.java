/*
 * Answers a call by sending its response command back through the handle's socket sender. The
 * header echoes the call's moduleid, queryid and tasktype code, with an empty errormsg.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.reply.socket.SocketReplySender;

import java.util.HashMap;
import java.util.Map;

public class AnimateHandler {

	protected static void handleReady(Handle handle) throws Exception{
		Call call = handle.getCall();
		SocketReplySender replySender = handle.getReplySender();
		// Stays null when the call has no param, so the response is sent without a header.
		Map<String, Object> buffHeader = null;
		if(call !=null && call.getParam() != null) {
			buffHeader = new HashMap<String, Object>();
			buffHeader.put("moduleid", call.getParam().getModuleid());
			buffHeader.put("queryid", call.getParam().getQueryid());
			buffHeader.put("tasktype", call.getParam().getTasktype().code);
			buffHeader.put("errormsg", "");
		}
		replySender.response(SocketReplySender.getResponseCmd(call.getCommand()), buffHeader);
	}
	
}
