/*
 * Frames query replies in the same layout as the blocking sender: a 12-byte header holding the
 * code, the payload length and code XOR length, followed by JSON. It writes them to the
 * SocketChannel taken from the selection key. Each write loops until the buffer is drained, so a
 * call returns only after the whole frame has been handed to the channel. A ClosedChannelException
 * is logged and dropped, and any other failure is rethrown.
 */
package com.obnera.bdp.query.reply.socket;

import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.handle.Command;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class SChannelReplySender extends SocketReplySender{
	private static final Logger log = Logger.getLogger(SChannelReplySender.class);
	
	private static final ObjectMapper objMapper = new ObjectMapper();
	
	private SocketChannel sc;
	/**
	 * Visible to subclasses; at construction it supplies the channel this sender writes to.
	 */
	protected SelectionKey key;

	public SChannelReplySender(String accessId, SelectionKey key) {
		super(accessId);
		this.key = key;
		// The key must belong to a SocketChannel, or this cast throws ClassCastException during
		// construction.
		sc = (SocketChannel) key.channel();
	}

	@Override
	protected void socketReply(Command responseCmd, Map<String, Object> dataMap) throws Exception {
		if(responseCmd == null) return;
		int headLen = 12;
		byte[] result = null;
		if(dataMap != null){
			// The payload is the JSON of the whole map, turned into bytes with the platform
			// default charset by getBytes.
			String data = objMapper.writeValueAsString(dataMap);
			byte[] jsons = data.getBytes();
			//获取指令数据长度
			int jsonLen = jsons.length;
			//计算指令校验值
			int checkSum = responseCmd.code.intValue() ^ jsonLen;

			// Example: a code of 5 with 20 JSON bytes yields a 32-byte frame whose checksum word
			// is 5 ^ 20 = 17.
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
			result = new byte[headLen];
			int jsonLen = 0;
			//计算指令校验值
			int checkSum = responseCmd.code.intValue() ^ jsonLen;
			BytesUtils.intToByteArray(responseCmd.code, result, 0);
			BytesUtils.intToByteArray(jsonLen, result, 4);
			BytesUtils.intToByteArray(checkSum, result, 8);
		}
		if(responseCmd!=Command.MSG_GETDATA_REP){
			log.info(accessId+"------>Response："+responseCmd+" length："+result.length);
		}
		ByteBuffer buffer = ByteBuffer.wrap(result);
        // On a non-blocking channel, write may accept zero bytes while the socket send buffer is
        // full. The loop then sleeps 5 ms and retries, so the calling thread waits until the frame
        // is fully written.
        while(buffer.hasRemaining()){
        	int wl = sc.write(buffer);
        	if(wl<=0){
        		Thread.sleep(5);
        	}
        }
	}

	@Override
	protected void socketReply(byte[] dataByte) throws Exception {
		log.info(accessId+"------>Transport length："+dataByte.length);
		ByteBuffer buffer = ByteBuffer.wrap(dataByte);
        // This is the same drain loop as above. No lock is taken around it, so the order of frames
        // on one channel depends on callers not writing at the same time.
        while(buffer.hasRemaining()){
        	int wl = sc.write(buffer);
        	if(wl<=0){
        		Thread.sleep(5);
        	}
        }
	}


	@Override
	protected void socketException(Exception e) throws Exception {
		// Unlike the blocking sender, this only logs the closed channel and does not close
		// anything itself.
		if(e instanceof ClosedChannelException){
			log.debug(accessId+"------>socket closed");
		}else{
			throw e;
		}
	}

}
