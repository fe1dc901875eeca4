/*
 * A thread that reads framed query responses from a session socket and passes each whole frame to
 * a SocketReplySender. Each frame is a 12-byte header (command at offset 0, JSON length at offset
 * 4) followed by that many JSON bytes. The loop ends when setTerminate(true) is seen, when the
 * stream ends, or when a read error occurs.
 */
package com.obnera.bdp.query.transport;

import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.reply.socket.SocketReplySender;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class TransportReceiver extends Thread{
	private static final Logger log = Logger.getLogger(TransportReceiver.class);

	private QuerySession.SocketConnection sconnection;
	
	private SocketReplySender replySender;
	
	/**
	 * Volatile so that a flag set by another thread is seen here. It is checked only before each
	 * header read, so a frame already being read is finished first.
	 */
	private volatile boolean terminate;
	
	public TransportReceiver(QuerySession.SocketConnection sconnection,SocketReplySender replySender) {
		this.sconnection = sconnection;
		this.replySender = replySender;
	}
	
	public void setTerminate(boolean terminate) {
		this.terminate = terminate;
	}
	
	@Override
	public void run() {
		log.info("开始接收Hbase查询响应");
		InputStream in = sconnection.getIn();
		try {
			while (true) {
				// Recv response command
				byte[] buffer = new byte[12];
				try {
					// A terminate request, an end-of-stream, and a socket read failure all take
					// the same path: they leave the loop quietly through this catch.
					if (terminate) {
						throw new SocketException();
					}
					int got = 0;
					while (got < 12) {
						int n = in.read(buffer, got, 12 - got);
						if (n <= 0) {
							throw new SocketException();
						}
						got += n;
					}
				} catch (SocketException e) {
					log.info("停止接收Hbase查询响应");
					break;
				}
				int cmd = BytesUtils.byteArrayToInt(buffer, 0);
				int jsonLen = BytesUtils.byteArrayToInt(buffer, 4);

				log.info("HBase查询响应：" + cmd + " json数据长度：" + jsonLen);
				// A header with no body is forwarded on its own, as 12 bytes.
				if (jsonLen == 0) {
					replySender.response(buffer);
					continue;
				}

				// The upper bound stops 12 + jsonLen from overflowing. A negative or too-large
				// length ends the thread through the outer catch.
				if (jsonLen < 0 || jsonLen > Integer.MAX_VALUE - 12) {
					throw new Exception("读取数据错误");
				}

				ByteArrayOutputStream bodyOut = new ByteArrayOutputStream(Math.min(12 + jsonLen, 8192));
				bodyOut.write(buffer, 0, 12);
				// the json body may arrive in several chunks
				byte[] chunk = new byte[8192];
				int remaining = jsonLen;
				// Reads until exactly jsonLen bytes are copied, at most 8192 at a time. For
				// example, 20000 bytes could arrive as 8192, 8192 and 3616. An end-of-stream
				// before then is an error.
				while (remaining > 0) {
					int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
					if (read <= 0) {
						throw new Exception("读取数据错误");
					}
					bodyOut.write(chunk, 0, read);
					remaining -= read;
				}
				byte[] bufferAll = bodyOut.toByteArray();

				replySender.response(bufferAll);
			}
		} catch (Exception e) {
			log.warn(e.getMessage(),e);
			return;
		}
	}
}
