/*
 * Handles one selected key from the server's selector by its readiness. A pending connection is
 * accepted, made non-blocking and registered for reads with a fresh attachment holding a random
 * access id. Readable data is parsed into a request and queued on the connection's worker, which
 * is created on the first request and kept in the attachment, so a connection reuses one worker.
 * When a read reports a closed peer, the channel is closed, the worker terminated and the
 * connection count lowered.
 */
package com.obnera.bdp.query.service;

import com.obnera.bdp.common.util.RandomUtil;
import com.obnera.bdp.query.call.CallRequest;
import com.obnera.bdp.query.call.SChannelCallReader;
import com.obnera.bdp.query.call.SocketCallReader;
import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.exception.ClosedException;
import com.obnera.bdp.query.exception.ValidateException;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.HandleTask;
import com.obnera.bdp.query.handle.HandleWorker;
import com.obnera.bdp.query.reply.socket.SChannelReplySender;
import com.obnera.bdp.query.reply.socket.SocketReplySender;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class SChannelSubReactor {

	private static final Logger log = Logger.getLogger(SChannelSubReactor.class);
	
	/**
	 * Open client connections: raised on accept and lowered when a ClosedException is handled; it
	 * only appears in log lines.
	 */
	private int count;
	
	
	public void react(SelectionKey selKey) {
		try {
			// Only the first matching readiness is handled per call, in accept, read, write order.
			if (selKey.isAcceptable()) {
				handleAccept(selKey);
			} else if (selKey.isReadable()) {
				handleRead(selKey);
			} else if(selKey.isWritable()){
			    handleWrite(selKey);
			}
		} catch (ClosedException e) {
			count--;
			SSelectionAttachment attachment = (SSelectionAttachment) selKey.attachment();
			log.info(attachment.getAccessId()+ "------>client closed "+count);
			try {
				SocketChannel sc = (SocketChannel) selKey.channel();
				sc.close();
			} catch (IOException e1) {
				log.warn(e1.getMessage(), e1);
			} finally {
				// Placed in finally so the worker stops even when closing the channel failed.
				HandleWorker worker = attachment.getWorker();    
				if (worker != null)
					worker.terminate();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	private void handleAccept(SelectionKey selKey) throws Exception {
		ServerSocketChannel server = (ServerSocketChannel) selKey.channel();
		SocketChannel client = server.accept();
		count ++;
		Socket csocket = client.socket();
		// The logged buffer sizes are the ones in place before the settings below: read timeout
		// 20*60*1000 = 1,200,000 ms, and send and receive buffers of 50*1024 = 51,200 bytes each.
		log.info(count+" client address："+csocket.getRemoteSocketAddress()+" "+csocket.getReceiveBufferSize()+" "+csocket.getSendBufferSize());
		csocket.setSoTimeout(20*60*1000);
		csocket.setReceiveBufferSize(50*1024);
		csocket.setSendBufferSize(50*1024);
		client.configureBlocking(false);
		client.register(selKey.selector(), SelectionKey.OP_READ, new SSelectionAttachment(RandomUtil.getUUID()));
	}
	
	private void handleRead(SelectionKey selKey) throws Exception {
		SSelectionAttachment attachment = (SSelectionAttachment) selKey.attachment();
		SocketCallReader callReader = new SChannelCallReader(attachment.getAccessId(), selKey);
		SocketReplySender replySender = new SChannelReplySender(attachment.getAccessId(), selKey);
		CallRequest request = null;
		try {
			request = callReader.read();
		} catch (ValidateException e){
			// The error reply leaves request null, so nothing is queued for invalid input.
			replySender.replyError(Command.MSG_LOGIN, null, e);
		}
		if (request == null)
			return;
		HandleWorker worker = attachment.getWorker();
		if (worker == null) {
			worker = HandleWorker.getWorker(replySender);
			attachment.setWorker(worker);
			log.debug(attachment.getAccessId()+"------>init worker");
		}
		HandleTask task = new HandleTask(request, replySender, worker);
		worker.execute(task);
		// Bytes already read past this request are not reported by the selector again: a whole
		// request among them (12-byte header and body) is read now, a partial one waits for the rest.
		byte[] stored = attachment.getStoredBytes();
		// With 30 stored bytes, a length field of 18 passes (30 - 12 >= 18) and is read now, while
		// 20 waits for more bytes; each further whole request adds one recursion level.
		if (stored != null && stored.length >= 12 && stored.length - 12 >= BytesUtils.byteArrayToInt(stored, 4))
			handleRead(selKey);
	}
	
	private void handleWrite(SelectionKey selKey) throws Exception  {
		SSelectionAttachment attachment = (SSelectionAttachment) selKey.attachment();
		log.debug(attachment.getAccessId()+"***********writable");
	}
}
