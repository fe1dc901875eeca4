/*
 * Turns one decoded request into a Handle: it parses the optional JSON body into a Call, logs it,
 * and passes the Handle to its HandleWorker, reporting any failure back through the request's
 * reply sender.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.call.CallParser;
import com.obnera.bdp.query.call.CallRequest;
import com.obnera.bdp.query.call.JsonParser;
import com.obnera.bdp.query.reply.socket.SocketReplySender;

import org.apache.log4j.Logger;

public class HandleTask implements Runnable {
	
private static final Logger log = Logger.getLogger(HandleTask.class);
	
	private CallRequest request;
	
	private SocketReplySender replySender;
	
	private HandleWorker worker;
	
	public HandleTask(CallRequest request, SocketReplySender replySender, HandleWorker worker) {
		this.request = request;
		this.replySender = replySender;
		this.worker = worker;
	}

	@Override
	public void run() {
		Command command = request.getCallCommand();
		Call call = null;
		try {
			byte[] bodyData = request.getBodyData();
			if(bodyData == null) 
				call = new Call(command);
			else {
				CallParser callParser = new JsonParser();
				String callData = new String(bodyData);
				log.info(new StringBuilder().append(replySender.getAccessId())
						.append("------>Request：")
						.append(command)
						.append(" length：").append(12+callData.length()).append(" message：")
						.append(callData).toString());
				call = callParser.parseCall(command, callData);
				// A parse problem comes back inside the Call rather than as a thrown exception, so
				// it is answered here and no Handle is built.
				if(call.getException() != null) {
					replySender.replyError(command, call, call.getException());
					return;
				}
			}
			Handle handle = new Handle();
			handle.setAccessId(replySender.getAccessId());
			handle.setCall(call);
			handle.setReplySender(replySender);
			worker.executeHandle(handle);
		}
		catch(Exception e) {
			// call is still null here if the failure came before parsing finished.
			replySender.replyError(command, call, e);
		}
	}

}
