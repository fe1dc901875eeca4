/*
 * Non-blocking reader over the SocketChannel of a selection key, keeping unread bytes in the key's
 * SSelectionAttachment between calls. Each call makes at most one channel read. It either returns
 * exactly the requested bytes, serving stored bytes first, or returns null once the channel yields
 * nothing or too few bytes. When too few arrive they are appended to the stored bytes so a later
 * call can finish. Bytes read beyond the request are kept for the next call.
 */
package com.obnera.bdp.query.call;

import com.obnera.bdp.query.exception.CallException;
import com.obnera.bdp.query.exception.ClosedException;
import com.obnera.bdp.query.service.SSelectionAttachment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.hadoop.hbase.util.Bytes;

public class SChannelCallReader extends SocketCallReader {
	
	private SelectionKey key;
	private SocketChannel sc;
	
	public SChannelCallReader(String accessId, SelectionKey key) {
		super(accessId);
		this.key = key;
		this.sc = (SocketChannel) key.channel();
	}

	@Override
	public byte[] readBuffer(int bufLength) throws Exception {
		try {
			SSelectionAttachment attachment = (SSelectionAttachment) key.attachment();
			byte[] storedBytes = attachment.getStoredBytes();
			ByteBuffer buffer = attachment.getReadBuffer();
			int storeLen = storedBytes != null ? storedBytes.length : 0;

			int offset = 0;
			byte[] result;
			
			// Stored bytes are consumed before the channel is read.
			if(storeLen > 0) {
				// Fewer bytes wanted than stored: the head is returned and the tail stays stored.
				if(bufLength < storeLen) {
					result = new byte[bufLength];
					System.arraycopy(storedBytes, 0, result, 0, bufLength);
					byte[] newStore = Bytes.copy(storedBytes, bufLength, storeLen - bufLength);
					attachment.setStoredBytes(newStore);
					return result;
				}else if(bufLength <= storeLen) {
					result = new byte[bufLength];
					System.arraycopy(storedBytes, 0, result, 0, bufLength);
					attachment.setStoredBytes(null);
					return result;
				}
				// More wanted than stored: the stored bytes become the prefix of the result.
				offset = storeLen;
			}
			
			// Now the count still needed from the channel.
			bufLength -= offset;
			buffer.clear();
			int len = this.sc.read(buffer);
			// Nothing available yet: returns null and leaves the stored bytes as they were.
			if(len == 0) {
				return null;
			}else if(len == -1) {
				throw new ClosedException();
			}
			buffer.flip();
			byte[] bytes = new byte[len];
			buffer.get(bytes);
			// Example: 12 wanted, 5 stored, 10 read gives 7 needed; the result is 5 stored plus 7
			// new, and the last 3 new bytes are stored.
			if(bufLength < len) {
				result = newResult(storedBytes, offset, bufLength);
				System.arraycopy(bytes, 0, result, offset, bufLength);
				byte[] newStore = Bytes.copy(bytes, bufLength, len - bufLength);
				attachment.setStoredBytes(newStore);
				return result;
			}else if(bufLength <= len) {
				result = newResult(storedBytes, offset, bufLength);
				System.arraycopy(bytes, 0, result, offset, bufLength);
				attachment.setStoredBytes(null);
				return result;
			}else {
				// Still short: stored and new bytes are joined and kept, and null is returned so a
				// later call retries with the larger store.
				if(storeLen > 0) {
					int newStoreLen = bytes.length + storeLen;
					byte[] newStore = new byte[newStoreLen];
					System.arraycopy(storedBytes, 0, newStore, 0, storeLen);
					System.arraycopy(bytes, 0, newStore, storeLen, bytes.length);
					attachment.setStoredBytes(newStore);
				}else {
					attachment.setStoredBytes(bytes);
				}
			}
			return null;
		} catch (ClosedException e) {
			throw e;
		} catch (ClosedChannelException e) {
			throw new ClosedException();
		} catch (IOException e) {
			throw new ClosedException();
		} catch (Exception e) {
			throw new CallException(e.getClass().getName() + e.getMessage());
		}
	}

	/**
	 * Allocates offset plus remaining bytes and copies the first offset stored bytes in as the
	 * prefix.
	 */
	private static byte[] newResult(byte[] storedBytes, int offset, int remaining) {
		byte[] result = new byte[offset + remaining];
		if(offset > 0) {
			System.arraycopy(storedBytes, 0, result, 0, offset);
		}
		return result;
	}

}
