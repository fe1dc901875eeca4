/*
 * Routes a query's reply to a SocketTargetPerformer, either directly or through a CacheTransfer
 * when caching is enabled.
 */
package com.obnera.bdp.query.reply.socket;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.reply.IReplyTransfer;
import com.obnera.bdp.query.reply.Reply;
import com.obnera.bdp.query.reply.cache.CacheTransfer;

public class SocketTransfer implements IReplyTransfer{
	private SocketTargetPerformer targetTransfer;
	private CacheTransfer cacheTransfer;

	/**
	 * @param replySender socketReplySender
	 * @param cached 记录缓存标识，true:开启缓存，false:不开启缓存
	 */
	public SocketTransfer(SocketReplySender replySender, boolean cached) {
		targetTransfer = new SocketTargetPerformer(replySender);
		if(cached){
			cacheTransfer = new CacheTransfer(targetTransfer);
		}
	}

	@Override
	public void exchange(Call call, Reply reply) throws Exception {
		if(cacheTransfer != null){
			cacheTransfer.exchange(call, reply);
		}else{
			// Without the cache, the whole record list goes out as one reply and skips the
			// performer's batching. Because exchange on the performer is never called, finish in
			// cleanup finds no buffered records and sends nothing.
			targetTransfer.reply(call, reply, reply.getRecordLst());
		}
	}

	@Override
	public void setup(Call call) throws Exception {
		if(cacheTransfer != null){
			cacheTransfer.setup(call);
		}
	}

	@Override
	public void cleanup(Call call) throws Exception {
		if(cacheTransfer != null){
			cacheTransfer.cleanup(call);
		}else{
			targetTransfer.finish(call);
		}
	}

}
