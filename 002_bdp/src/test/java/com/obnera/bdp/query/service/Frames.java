package com.obnera.bdp.query.service;

import com.obnera.bdp.query.common.BytesUtils;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Socket frames of the query service for the tests: a 12-byte header (command, body length,
 * command XOR length, as SChannelClient writes it) and then the JSON body.
 */
public class Frames {

	/** One reply as read from the socket. */
	public static class Reply {
		public int command;
		public int checksum;
		public byte[] body;

		public String text() {
			return new String(body);
		}

		/** The command and the body, as "107 {...}". */
		@Override
		public String toString() {
			return command + " " + text();
		}

		/** The body as a JSON map, null when the body is empty. */
		public Map<?, ?> json() throws Exception {
			return body.length > 0 ? new ObjectMapper().readValue(body, Map.class) : null;
		}
	}

	/** A header with the given length and checksum, for frames the service must refuse. */
	public static byte[] header(int command, int length, int checksum) {
		byte[] header = new byte[12];
		BytesUtils.intToByteArray(command, header, 0);
		BytesUtils.intToByteArray(length, header, 4);
		BytesUtils.intToByteArray(checksum, header, 8);
		return header;
	}

	public static void send(OutputStream out, int command, String json) throws Exception {
		byte[] body = json.getBytes();
		byte[] frame = new byte[12 + body.length];
		System.arraycopy(header(command, body.length, command ^ body.length), 0, frame, 0, 12);
		System.arraycopy(body, 0, frame, 12, body.length);
		out.write(frame);
		out.flush();
	}

	public static Reply read(DataInputStream in) throws Exception {
		byte[] header = new byte[12];
		in.readFully(header);
		Reply reply = new Reply();
		reply.command = BytesUtils.byteArrayToInt(header, 0);
		reply.checksum = BytesUtils.byteArrayToInt(header, 8);
		reply.body = new byte[BytesUtils.byteArrayToInt(header, 4)];
		in.readFully(reply.body);
		return reply;
	}
}
