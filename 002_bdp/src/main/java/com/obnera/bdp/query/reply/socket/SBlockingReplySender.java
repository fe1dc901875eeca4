/*
 * Frames query replies and writes them to the output stream of a connected blocking socket.
 * socketReply builds a 12-byte header of three ints (the command code, the payload length, and
 * code XOR length) and follows it with the JSON of dataMap; when dataMap is null it sends the
 * header alone. The raw overload writes the given bytes as they are. Both write paths hold the
 * stream's monitor, and a SocketException closes the socket instead of reaching the caller.
 */
package com.obnera.bdp.query.reply.socket;

import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.handle.Command;

import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class SBlockingReplySender extends SocketReplySender{
	private static final Logger log = Logger.getLogger(SBlockingReplySender.class);
	
	/**
	 * One static mapper serves every sender and is used only to serialize reply maps.
	 */
	private static final ObjectMapper objMapper = new ObjectMapper();

	private OutputStream outStream;
	private Socket socket;

	public SBlockingReplySender(String accessId, Socket socket) throws Exception{
		super(accessId);
		outStream = socket.getOutputStream();
		this.socket = socket;
	}

	public OutputStream getOutStream() {
		return outStream;
	}



	public void setOutStream(OutputStream outStream) {
		this.outStream = outStream;
	}




	@Override
	protected void socketReply(Command responseCmd, Map<String, Object> dataMap) throws Exception {
		// Nothing is sent for a null command, which is what getResponseCmd returns for a request
		// it does not map.
		if(responseCmd == null) return;
		int headLen = 12;
		byte[] result = null;
		if(dataMap != null){
			String data = objMapper.writeValueAsString(dataMap);
			byte[] jsons = data.getBytes();
			//获取指令数据长度
			int jsonLen = jsons.length;
			//计算指令校验值
			int checkSum = responseCmd.code.intValue() ^ jsonLen;

			// Example: a command code of 3 with a 10-byte JSON payload gives a checksum of 3 ^ 10
			// = 9 and a 22-byte frame.
			result = new byte[headLen + jsonLen];
			int num = 0; 
			
			// 将指令转化为字节数组，存入0-3的位置
			BytesUtils.intToByteArray(responseCmd.code, result, num);
			num += 4;

			// 将指令数据长度，存入4-7的位置
			BytesUtils.intToByteArray(jsonLen, result, num);
			num += 4;

			// 将校验值转化为字节数组，存入8-11的位置
			BytesUtils.intToByteArray(checkSum, result, num);
			num += 4;

			// 将指令数据存入12之后的位置
			for(int k = 0; k < jsonLen; k ++,num++){
				result[num] = jsons[k];
			}
		}else{
			// An empty payload still gets a full header with length 0, so the checksum word equals
			// the code itself.
			result = new byte[headLen];
			int jsonLen = 0;
			//计算指令校验值
			int checkSum = responseCmd.code.intValue() ^ jsonLen;
			BytesUtils.intToByteArray(responseCmd.code, result, 0);
			BytesUtils.intToByteArray(jsonLen, result, 4);
			BytesUtils.intToByteArray(checkSum, result, 8);
		}
		// GETDATA responses skip this log line; every other response logs its total frame length.
		if(responseCmd!=Command.MSG_GETDATA_REP){
			log.info(accessId+"------>Response："+responseCmd+" length："+result.length);
		}
		// Both write methods lock the same stream, so the header and payload of one frame stay
		// together when several threads reply on this connection.
		synchronized(outStream){
			outStream.write(result);
			outStream.flush();
		}
	}

	@Override
	protected void socketReply(byte[] dataByte) throws Exception {
		log.info(accessId+"------>Transport length："+dataByte.length);
		synchronized(outStream){
			outStream.write(dataByte);
			outStream.flush();
		}
	}


	@Override
	protected void socketException(Exception e) throws Exception {
		// A socket-level failure ends the connection quietly; any other exception goes back to the
		// caller of response.
		if(e instanceof SocketException){
			socket.close();
			log.debug(accessId+"------>socket closed");
		}else{
			throw e;
		}
	}
	
}
