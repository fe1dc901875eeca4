/*
 * Holds the state for one request as it passes between handlers: an access id, the call, the
 * socket sender used for replies and an item range. It is a mutable holder with no checks, so each
 * field stays null until its setter is called.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.model.ItemRange;
import com.obnera.bdp.query.reply.socket.SocketReplySender;

public class Handle {

	private String accessId;
	
	private Call call;
	
	private SocketReplySender replySender;
	
	private ItemRange itemRange;

	public String getAccessId() {
		return accessId;
	}

	public void setAccessId(String accessId) {
		this.accessId = accessId;
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		this.call = call;
	}

	public SocketReplySender getReplySender() {
		return replySender;
	}

	public void setReplySender(SocketReplySender sender) {
		this.replySender = sender;
	}

	public ItemRange getItemRange() {
		return itemRange;
	}

	public void setItemRange(ItemRange itemRange) {
		this.itemRange = itemRange;
	}
}
