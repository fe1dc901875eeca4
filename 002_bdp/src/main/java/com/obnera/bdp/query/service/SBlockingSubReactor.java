/*
 * Serves one accepted client socket with blocking I/O. react tags the connection with a fresh
 * accessId, stores the socket and hands this object to SocketExecutor. run then drives a
 * ReceiveWorker over a blocking call reader and reply sender on that socket, and closes the socket
 * when the worker returns. When the executor returns null, react instead answers the first request
 * with a connection-limit error and closes the socket itself.
 */
package com.obnera.bdp.query.service;

import com.obnera.bdp.common.util.RandomUtil;
import com.obnera.bdp.query.call.ReceiveWorker;
import com.obnera.bdp.query.call.SBlockingCallReader;
import com.obnera.bdp.query.call.SocketCallReader;
import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.reply.socket.SBlockingReplySender;
import com.obnera.bdp.query.reply.socket.SocketReplySender;

import java.net.Socket;

import org.apache.log4j.Logger;

public class SBlockingSubReactor implements Runnable{
	private static Logger log = Logger.getLogger(SBlockingSubReactor.class);
	private String accessId;
	private Socket socket;
	
	protected SBlockingSubReactor() { };
	
	public void run() {
		try {
    		SocketCallReader callReader = new SBlockingCallReader(accessId, socket);
			SocketReplySender replySender = new SBlockingReplySender(accessId, socket);
			ReceiveWorker receiver = new ReceiveWorker(callReader, replySender);
			// The worker runs on this thread, so the socket stays open for as long as the worker
			// keeps handling calls.
			receiver.run();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
		    try {
				socket.close();
				log.info(new StringBuilder().append(accessId).append("==========Close Connection==========").toString());
    		} catch (Exception e) {
    			log.error(new StringBuilder().append("关闭连接异常：").append(e.getMessage()).toString());
    		}
		}
	}
	
    public void react(Socket socket) {
        try {
            // Begin process the request
    		accessId = RandomUtil.getUUID();
    		
    		// accessId and socket are set before the task is submitted, because run reads both
    		// fields.
    		this.socket = socket;
            // Executor work handler.
            Runnable task = SocketExecutor.execute(this);
            if(task == null){
                SocketCallReader callReader = null;
                SocketReplySender replySender = null;
                try {
                	callReader = new SBlockingCallReader(accessId, socket);
					replySender = new SBlockingReplySender(accessId, socket);
					// The 12-byte request header is read only to take its command code, so the
					// error reply names the command that was requested.
					byte[] buffer = callReader.readBuffer(12);
					int cmdCode = BytesUtils.byteArrayToInt(buffer, 0);
					Command requestCmd = Command.get(cmdCode);
                    replySender.replyError(requestCmd, null, new HandleException("连接数已超出限制"));
                } finally {
                    socket.close();
                }
            }
            SocketExecutor.printStatus();
        }catch (Exception e) {
			log.error(e.getMessage(), e);
        }
    }
	
}
