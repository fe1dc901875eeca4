/*
 * Per-connection state carried on a selection key: the random access id, bytes read past the last
 * complete request, a 10*1024 = 10,240-byte read buffer allocated once per connection and reused
 * between reads, and the worker the reactor sets on the first request.
 */
package com.obnera.bdp.query.service;

import com.obnera.bdp.query.handle.HandleWorker;

import java.nio.ByteBuffer;

public class SSelectionAttachment {
	
	private static int bufferSize = 10*1024;
	
	private String accessId;
	
	private byte[] storedBytes;
	
	private ByteBuffer readBuffer;
	
	private HandleWorker worker;
	
	public SSelectionAttachment(String accessId) {
		this.accessId = accessId;
		readBuffer = ByteBuffer.allocate(bufferSize);
	}

	public String getAccessId() {
		return accessId;
	}

	public void setAccessId(String accessId) {
		this.accessId = accessId;
	}

	public byte[] getStoredBytes() {
		return storedBytes;
	}

	public void setStoredBytes(byte[] storedBytes) {
		this.storedBytes = storedBytes;
	}

	public ByteBuffer getReadBuffer() {
		return readBuffer;
	}

	public void setReadBuffer(ByteBuffer readBuffer) {
		this.readBuffer = readBuffer;
	}

	public HandleWorker getWorker() {
		return worker;
	}

	public void setWorker(HandleWorker worker) {
		this.worker = worker;
	}
	
}
