/*
 * A singleton that turns a map into JSON and writes it as one framed message on a session's output
 * stream. submitQuery sends the query command and submitTerminate sends the client-close command.
 * Both use the same 12-byte header: the command, the JSON byte length, and their XOR as a
 * checksum, followed by the JSON bytes.
 */
package com.obnera.bdp.query.transport;

import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.QuerySession;

import java.io.OutputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class TransportSender {
	private static final Logger log = Logger.getLogger(TransportSender.class);
	
	private static TransportSender instance = new TransportSender();
	private TransportSender() {
		
	}
	
	public static TransportSender getInstance() {
		return instance;
	}
	
	private static ObjectMapper objMapper = new ObjectMapper();
	
	public void submitQuery(Map<String, Object> dataMap,
			QuerySession.SocketConnection sconnection) throws Exception {
		//待发送的命令定义
		int cmd = Command.MSG_QUERY.code;
		
		int length = 12;
		
		//待发送的json数据定义
		
		String data = objMapper.writeValueAsString(dataMap);
		
		// getBytes() with no argument uses the platform default charset. jsonLen counts bytes, not
		// characters.
		byte[] jsons = data.getBytes();
		int jsonLen = jsons.length;
		
		byte[] request = new byte[length+jsonLen];
		int num = 0;
		BytesUtils.intToByteArray(cmd,request,num);
		num+=4;
		BytesUtils.intToByteArray(jsonLen,request,num);
		num+=4;
		// A header check value. For example, a 2-byte body "{}" gives a 14-byte frame with
		// checksum cmd ^ 2.
		int checkSum = cmd ^ jsonLen;
		BytesUtils.intToByteArray(checkSum, request, num);
		num+=4;
		for(int k=0;k<jsonLen;k++) {
			request[num] = jsons[k];
			num++;
		}
		OutputStream out = sconnection.getOut();
		// Locking on the stream means frames sent on one connection by different threads are
		// written whole and never interleave.
		synchronized(out) {
			out.write(request);
			out.flush();
		}
	}
	
	/**
	 * Builds the same frame as submitQuery, but with the client-close command.
	 */
	public void submitTerminate(Map<String, Object> dataMap,
			QuerySession.SocketConnection sconnection) throws Exception {
		//待发送的命令定义
		int cmd = Command.MSG_CLIENTCLOSE.code;
		
		int length = 12;
		
		//待发送的json数据定义
		
		String data = objMapper.writeValueAsString(dataMap);
		
		byte[] jsons = data.getBytes();
		int jsonLen = jsons.length;
		
		byte[] request = new byte[length+jsonLen];
		int num = 0;
		BytesUtils.intToByteArray(cmd,request,num);
		num+=4;
		BytesUtils.intToByteArray(jsonLen,request,num);
		num+=4;
		int checkSum = cmd ^ jsonLen;
		BytesUtils.intToByteArray(checkSum, request, num);
		num+=4;
		for(int k=0;k<jsonLen;k++) {
			request[num] = jsons[k];
			num++;
		}
		OutputStream out = sconnection.getOut();
		synchronized(out) {
			out.write(request);
			out.flush();
		}
	}

}
