/*
 * Routes parsed calls for one connection's reply sender. Synchronous commands run inline through
 * CommandConsumer, others go to the QueryWorker, and errors are logged and replied to the caller.
 * terminate ends every session opened under the connection's access id and then logs the load of
 * four executor pools.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.reply.ReplyExecutor;
import com.obnera.bdp.query.reply.socket.SocketReplySender;
import com.obnera.bdp.query.search.split.SplitSearchExecutor;

import java.util.List;

import org.apache.log4j.Logger;

public class HandleWorker {

	private static final Logger log = Logger.getLogger(HandleWorker.class);
	
	private QueryWorker queryWorker;
	
	private SocketReplySender replySender;
	
	private HandleWorker(SocketReplySender replySender) {
		this.replySender = replySender;
		this.queryWorker = QueryWorker.getWorker();
	}
	
	public static HandleWorker getWorker(SocketReplySender replySender) {
		// Each call builds a new worker bound to the given sender.
		return new HandleWorker(replySender);
	}
	
	public void executeHandle(Handle handle) {
		Call call = handle.getCall();
		try {
			// Calls whose task type is STAT are refused here with a HandleException.
			if(call.getParam() != null && TaskType.STAT == call.getParam().getTasktype())
				throw new HandleException("查询请求错误");
			if(Command.synchHandle(call.getCommand()))
				CommandConsumer.execute(handle);
			else
				queryWorker.executeQuery(handle);
			}
			catch(Exception e) {
				log.warn(new StringBuilder().append(call.getCommand()).append(":").append(e.getMessage()).toString(), e);
				replySender.replyError(call.getCommand(), call, e);
			}
	}

	public void terminate() {
		try {
			List<QuerySession> sessions = QuerySession.getSessionByAccess(replySender.getAccessId());
			for (QuerySession session : sessions) {
				TaskType tasktype = session.getTasktype();
				tasktype.processTerminate(session);
			}
			log.debug(new StringBuilder().append("session size:").append(QuerySession.size()).toString());
		} catch (Exception e) {
			log.warn("Terminate异常", e);
		}
		// Pool status is logged even when session termination failed.
		HandleExecutor.printStatus();
		QueryExecutor.printStatus();
		ReplyExecutor.printStatus();
		SplitSearchExecutor.printStatus();
	}

	public void execute(HandleTask handleTask) {
		// Queues the task on the handle pool instead of running it on the caller's thread.
		HandleExecutor.execute(handleTask);
	}
}
