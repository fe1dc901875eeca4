/*
 * Base for socket reply senders. It maps each request command to its response command, passes
 * response calls to the subclass's socketReply, and hands any failure to the subclass's
 * socketException, which decides whether to swallow or rethrow it. replyError turns an exception
 * into an error reply that carries the request data plus an errormsg entry, and always clears the
 * query session afterwards.
 */
package com.obnera.bdp.query.reply.socket;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.exception.CallException;
import com.obnera.bdp.query.exception.ExpireException;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.QuerySession;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class SocketReplySender {
	private static final Logger log = Logger.getLogger(SocketReplySender.class);

	protected String accessId; 
	/**
	 * Request-to-response table, where a heartbeat answers with itself. It is filled once in the
	 * static block and only read after that.
	 */
	private static final Map<Command, Command> rrMap = new HashMap<>();
	
	static{
		rrMap.put(Command.MSG_HEARTBEAT, Command.MSG_HEARTBEAT);
		rrMap.put(Command.MSG_LOGIN, Command.MSG_LOGIN_REP);
		rrMap.put(Command.MSG_QUERY, Command.MSG_QUERY_REP);
		rrMap.put(Command.MSG_QUERYSTOP, Command.MSG_QUERYSTOP_REP);
		rrMap.put(Command.MSG_GETDATA, Command.MSG_GETDATA_REP);
		rrMap.put(Command.MSG_QUERYDEL, Command.MSG_QUERYDEL_REP);
		rrMap.put(Command.MSG_ADDTASK, Command.MSG_ADDTASK_REP);
		rrMap.put(Command.MSG_CANCELTASK, Command.MSG_CANCELTASK_REP);
		rrMap.put(Command.MSG_DELTASK, Command.MSG_DELTASK_REP);
	}
	
	/**
	 * @param accessId
	 */
	public SocketReplySender(String accessId){
		this.accessId = accessId;
	}

	public String getAccessId() {
		return accessId;
	}

	public void setAccessId(String accessId) {
		this.accessId = accessId;
	}
	
	/**
	 * Returns null for a command that is not in the table; the subclasses then send nothing.
	 */
	public static Command getResponseCmd(Command requestCmd){
		return rrMap.get(requestCmd);
	}



	public void response(Command responseCmd, Map<String, Object> dataMap) throws Exception {
		try {
			socketReply(responseCmd, dataMap);
		} catch (Exception e) {
			socketException(e);
		}
	}
	
	public void response(byte[] dataByte) throws Exception {
		try {
			socketReply(dataByte);
		} catch (Exception e) {
			socketException(e);
		}
	}



	protected abstract void socketReply(Command responseCmd, Map<String, Object> dataMap) throws Exception;
	protected abstract void socketReply(byte[] dataByte) throws Exception;
	protected abstract void socketException(Exception e) throws Exception;

	
	public void replyError(Command requestCmd, Call call, Exception e){
		try {
			String msg = null;
			// An interrupted call gets no reply at all, but the finally block still clears its
			// session.
			if (e instanceof CallException) {
				msg = "连接中断";
				log.info(accessId+"------>"+msg+":"+e.getMessage());
				return;
			} else if (e instanceof ExpireException) {
				msg = "查询失效";
				log.info(accessId+"------>"+msg);
			}  else if(e instanceof HandleException){
				// Double quotes in the message become single quotes, and a null message falls back
				// to the generic text.
				msg = e.getMessage()!=null ? e.getMessage().replace("\"", "'") : "查询异常";
				log.warn(accessId+"------>"+msg, e);
			} else {
				msg = "查询异常";
				log.warn(accessId+"------>"+e.getMessage(), e);
			}
			Map<String, Object> respData = null;
			// Starts from a copy of the request's command data, so the error reply echoes those
			// fields and the call's own map stays unchanged.
			if(call!=null && call.getReqCmdData()!=null){
				respData = new HashMap<>(call.getReqCmdData());
			}else{
				respData = new HashMap<>();
			}
			respData.put("errormsg", msg);
			// Any failure while sending is caught below and only logged, so the exception does not
			// escape replyError.
			response(getResponseCmd(requestCmd), respData);
		} catch (Exception e1) {
			log.warn("回复异常", e1);
		}finally{
			if(call!=null && call.getParam()!=null){
				QuerySession.clearSession(call.getParam().getQueryid());
			}
		}
	}
}
