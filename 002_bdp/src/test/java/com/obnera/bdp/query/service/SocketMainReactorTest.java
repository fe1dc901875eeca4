package com.obnera.bdp.query.service;

import static org.junit.Assert.assertEquals;

import com.obnera.bdp.query.common.QueryConstant;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.TreeSet;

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
			socket.getOutputStream().write(Frames.header(102, 10, 104));
			socket.getOutputStream().flush();

			Frames.Reply reply = Frames.read(new DataInputStream(socket.getInputStream()));
			assertEquals(101, reply.command);
			assertEquals(reply.command ^ reply.body.length, reply.checksum);
			assertEquals("{\"errormsg\":\"查询异常\"}", reply.text());
		} finally {
			socket.close();
		}
	}

	/**
	 * A HEARTBEAT and a LOGIN in one write: the second frame, read from the socket with the first,
	 * is answered too without more bytes from the client.
	 */
	@Test
	public void twoFramesInOneWriteBothAnswered() throws Exception {
		SocketMainReactor.startup();
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
		try {
			socket.setSoTimeout(5000);
			String body = "{\"moduleid\":\"m\",\"queryid\":\"a\",\"tasktype\":\"2\"}";
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			Frames.send(frames, 1, body);
			Frames.send(frames, 100, body);
			socket.getOutputStream().write(frames.toByteArray());
			socket.getOutputStream().flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			TreeSet<Integer> commands = new TreeSet<>();
			commands.add(Frames.read(in).command);
			commands.add(Frames.read(in).command);
			assertEquals(new TreeSet<>(Arrays.asList(1, 101)), commands);
		} finally {
			socket.close();
		}
	}
}
