package com.obnera.bdp.query.call;

import com.obnera.bdp.query.handle.Command;

/**
 * One request frame as read from the socket: the command of the 12-byte header, its body length
 * and checksum, and the body bytes (null when the body is empty).
 */
public class CallRequest {

	private Command callCommand;
	private int bodyLength;
	private int checksum;
	private byte[] bodyData;

	public Command getCallCommand() {
		return callCommand;
	}

	public void setCallCommand(Command callCommand) {
		this.callCommand = callCommand;
	}

	public void setBodyLength(int bodyLength) {
		this.bodyLength = bodyLength;
	}

	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}

	public byte[] getBodyData() {
		return bodyData;
	}

	public void setBodyData(byte[] bodyData) {
		this.bodyData = bodyData;
	}
}
