/*
 * Reads requests from one client connection in a loop and passes each one to a HandleWorker tied
 * to the reply sender. Each frame is a 12-byte header of three ints (command code, body length,
 * checksum) followed by a JSON body of that length. A frame with a bad checksum or an unknown
 * command gets an error reply and reading continues. A body the parser rejects also gets an error
 * reply. Any other frame is wrapped in a Handle and executed. The loop ends when the client closes
 * or any other exception escapes, and the worker is terminated either way.
 */
package com.obnera.bdp.query.call;

import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.exception.ClosedException;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.Handle;
import com.obnera.bdp.query.handle.HandleWorker;
import com.obnera.bdp.query.reply.socket.SocketReplySender;

import org.apache.log4j.Logger;

public class ReceiveWorker  {
	
	private static Logger log = Logger.getLogger(ReceiveWorker.class);

	private String accessId;
	
 	private SocketCallReader callReader;
	private SocketReplySender replySender;
	
	public ReceiveWorker(SocketCallReader callReader, SocketReplySender replySender) {
		this.accessId = callReader.getAccessId();
		this.callReader = callReader;
		this.replySender = replySender;
	}

	public void run() {
		HandleWorker worker = HandleWorker.getWorker(replySender);
		Call call = null;
		Command command = null;
		try {
			CallParser callParser = new JsonParser();
			
			while(true) {
				call = null;
				byte[] buffer = callReader.readBuffer(12); //命令头
				int cmdCode = BytesUtils.byteArrayToInt(buffer, 0);
				int jsonLen = BytesUtils.byteArrayToInt(buffer, 4);
				int checkSum = BytesUtils.byteArrayToInt(buffer, 8);
				// The checksum must equal code XOR length, e.g. code 5 and length 20 need checksum
				// 17.
				if ((cmdCode ^ jsonLen) != checkSum) {
					replySender.replyError(Command.MSG_LOGIN, null, new Exception("校验命令未通过"));
					continue;
				}
				command = Command.get(cmdCode);
				if(command == null) {
					log.warn("ByteString:" + BytesUtils.byteToBits(buffer));
					replySender.replyError(Command.MSG_LOGIN, null, new Exception("无效命令"));
					// The body of an unknown command is read and dropped so the next read starts
					// at a header.
					if (jsonLen > 0) {
						callReader.readBuffer(jsonLen);
					}
					continue;
				}
				if (jsonLen > 0) {
					buffer = callReader.readBuffer(jsonLen);//命令体
					String callData = new String(buffer);
					log.info(accessId + "------>Request：" + command 
							+ " length："+ (12 + callData.length()) 
							+ " message：" + callData);
					call = callParser.parseCall(command, callData);
					if(call.getException() != null) {
						replySender.replyError(command, call, call.getException());
						continue;
					}
				}else {
					// A command with no body becomes a bare Call with no parsed data.
					call = new Call(command);
				}
				Handle handle = new Handle();
				handle.setAccessId(accessId);
				handle.setCall(call);
				handle.setReplySender(replySender);
				worker.executeHandle(handle);
			}
		} catch(ClosedException e) {
			log.info(accessId + "------>client closed");
		} catch(Exception e){
			// Any other failure ends the loop after one error reply, using the command and call of
			// the last frame read (either may be null).
			replySender.replyError(command, call, e);
		}finally {
			// Runs on client close and on failure, so the worker is always terminated when reading
			// stops.
			worker.terminate();
		}
	}
}
