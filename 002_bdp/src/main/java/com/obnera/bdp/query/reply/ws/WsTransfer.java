/*
 * Adapts the reply-transfer interface to a caching transfer whose performer collects every record
 * in memory and delivers the whole list to the waiting asynchronous query when finished. Setup,
 * exchange and cleanup are each passed straight through to that caching transfer.
 */
package com.obnera.bdp.query.reply.ws;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.reply.IReplyTransfer;
import com.obnera.bdp.query.reply.Reply;
import com.obnera.bdp.query.reply.cache.CacheTransfer;

public class WsTransfer implements IReplyTransfer {
	
	private CacheTransfer cacheTransfer;

	public WsTransfer() {
		cacheTransfer = new CacheTransfer(new WsTargetPerformer());
	}
	
	@Override
	public void exchange(Call call, Reply reply) throws Exception {
		cacheTransfer.exchange(call, reply);
	}

	@Override
	public void setup(Call call) throws Exception {
		cacheTransfer.setup(call);
	}

	@Override
	public void cleanup(Call call) throws Exception {
		cacheTransfer.cleanup(call);
	}
}
