package com.obnera.bdp.query.service;

import static org.junit.Assert.assertEquals;

import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.common.QueryConstant;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

public class SocketMainReactorTest {

	/**
	 * A QUERY header whose checksum is not command XOR length fails the reader's validation; the
	 * client gets the error reply in the same frame format.
	 */
	@Test
	public void wrongChecksumGetsErrorReply() throws Exception {
		SocketMainReactor.startup();
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
		try {
			socket.setSoTimeout(10000);
			byte[] header = new byte[12];
			BytesUtils.intToByteArray(102, header, 0);
			BytesUtils.intToByteArray(10, header, 4);
			BytesUtils.intToByteArray(104, header, 8);
			OutputStream out = socket.getOutputStream();
			out.write(header);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] replyHeader = new byte[12];
			in.readFully(replyHeader);
			int command = BytesUtils.byteArrayToInt(replyHeader, 0);
			int length = BytesUtils.byteArrayToInt(replyHeader, 4);
			assertEquals(101, command);
			assertEquals(command ^ length, BytesUtils.byteArrayToInt(replyHeader, 8));
			byte[] body = new byte[length];
			in.readFully(body);
			assertEquals("{\"errormsg\":\"查询异常\"}", new String(body));
		} finally {
			socket.close();
		}
	}
}
