/*
 * Base for socket readers. Subclasses supply readBuffer, and read decodes one frame from it into a
 * CallRequest. A null from readBuffer means the bytes are not all available yet, and read passes
 * that null on. A failed checksum or an unknown command raises ValidateException.
 */
package com.obnera.bdp.query.call;

import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.exception.ValidateException;
import com.obnera.bdp.query.handle.Command;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

public abstract class SocketCallReader {
	
	private static final Logger log = Logger.getLogger(SocketCallReader.class);

	protected String accessId;

	public SocketCallReader(String accessId) {
		this.accessId = accessId;
	}
	
	public String getAccessId() {
		return accessId;
	}

	public void setAccessId(String accessId) {
		this.accessId = accessId;
	}
	
	public abstract byte[] readBuffer(int bufLength) throws Exception;
	
	public CallRequest read() throws Exception {
		Command command = null;
		byte[] buffer = readBuffer(12); //命令头
		// Null means the 12 header bytes are not all available yet.
		if(buffer == null) {
			return null;
		}
		
		int cmdCode = BytesUtils.byteArrayToInt(buffer, 0);
		int jsonLen = BytesUtils.byteArrayToInt(buffer, 4);
		int checkSum = BytesUtils.byteArrayToInt(buffer, 8);
		if ((cmdCode ^ jsonLen) != checkSum) {
			log.warn("cmd:" + cmdCode + " length:" + jsonLen + " chechsum:" + checkSum);
			// Checksum is code XOR length, as in the blocking loop, but here a mismatch is thrown
			// to the caller.
			throw new ValidateException("校验命令未通过");
		}
		command = Command.get(cmdCode);
		if(command == null) {
			log.warn("ByteString:" + Bytes.toHex(buffer));
			// The body of a checked but unknown command is read past, so it is not taken as the next header.
			if (jsonLen > 0) {
				readBuffer(jsonLen);
			}
			throw new ValidateException("无效命令:" + cmdCode);
		}
		if (jsonLen > 0) {
			buffer = readBuffer(jsonLen);//命令体
			// Null means the body is not fully available yet.
			if(buffer == null) {
				return null;
			}
		} else {
			// A length of zero or less yields a request with null body data.
			buffer = null;
		}
		
		CallRequest req = new CallRequest();
		req.setCallCommand(command);
		req.setBodyLength(jsonLen);
		req.setChecksum(checkSum);
		req.setBodyData(buffer);
		return req;
	}
}
