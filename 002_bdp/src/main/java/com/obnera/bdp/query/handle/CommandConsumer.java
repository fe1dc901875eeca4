/*
 * Routes a handle by its call's command. Heartbeat and login get an immediate reply. Query,
 * get-data and add-task go to QueryHandler. Stop, delete, cancel and client-close go to
 * TerminateHandler.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.call.Call;

public class CommandConsumer {
	
	public static void execute(Handle handle) throws Exception {
		Call call = handle.getCall();
		Command com = call.getCommand();
		// Reply commands such as MSG_QUERY_REP, and MSG_END, reach default and do nothing.
		switch(com){
			case MSG_HEARTBEAT:
				AnimateHandler.handleReady(handle);
				break;
			case MSG_LOGIN: 
				AnimateHandler.handleReady(handle);
				break;
			case MSG_QUERY:
			case MSG_GETDATA:
				QueryHandler.handleQuery(handle);
				break;
			case MSG_QUERYSTOP:
			case MSG_QUERYDEL:
				TerminateHandler.handleTerminate(handle);
				break;
			case MSG_CLIENTCLOSE:
				TerminateHandler.handleTerminate(handle);
				break;
			case MSG_ADDTASK:
				QueryHandler.handleQuery(handle);
				break;
			case MSG_CANCELTASK:
			case MSG_DELTASK:
				TerminateHandler.handleTerminate(handle);
				break;
			default:break;
		}
	}
}
