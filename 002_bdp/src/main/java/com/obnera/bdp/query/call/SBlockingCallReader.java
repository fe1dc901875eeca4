/*
 * Blocking reader that returns exactly the requested number of bytes from the socket's input
 * stream, blocking until they have all arrived.
 */
package com.obnera.bdp.query.call;

import com.obnera.bdp.query.exception.CallException;
import com.obnera.bdp.query.exception.ClosedException;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

public class SBlockingCallReader extends SocketCallReader {
	
	private static final int READ_CHUNK = 8192;
	
	private InputStream inStream;

	public SBlockingCallReader(String accessId, Socket socket) throws Exception {
		super(accessId);
		this.inStream = socket.getInputStream();
	}

	public InputStream getInStream() {
		return inStream;
	}

	public void setInStream(InputStream inStream) {
		this.inStream = inStream;
	}

	@Override
	public byte[] readBuffer(int bufLength) throws Exception {
		try {
			int off = 0;
			int len = 0;
			
			int total = bufLength;
			// The buffer starts at most 8192 bytes and doubles up to the requested size when full,
			// e.g. 20000 bytes grows 8192, 16384, 20000.
			byte[] buffer = new byte[Math.min(total, READ_CHUNK)];
			while (bufLength > 0) {
				if (off == buffer.length) {
					buffer = Arrays.copyOf(buffer, (int) Math.min((long) total, 2L * buffer.length));
				}
				len = inStream.read(buffer, off, Math.min(bufLength, buffer.length - off));
				// A read of -1 (end of stream) or 0 bytes is treated as the client closing.
				if(len <= 0) {
					throw new ClosedException();
				}
				off += len;
				bufLength -= len; //剩余待读取的字节数
			}
			return buffer;
		} catch (ClosedException e) {
			throw e;
		} catch (Exception e) {
			// Other failures are wrapped in a CallException holding the exception class name and
			// message.
			throw new CallException(e.getClass().getName() + e.getMessage());
		}
	}
	
}
