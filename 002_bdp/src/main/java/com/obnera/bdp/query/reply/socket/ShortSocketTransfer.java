/*
 * Routes a short query's records either straight into a ShortSocketTargetPerformer or, when
 * caching is enabled, through a CacheTransfer that wraps the same performer. Without the cache,
 * exchange feeds the records in one by one and cleanup triggers the single combined reply.
 */
package com.obnera.bdp.query.reply.socket;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.reply.IReplyTransfer;
import com.obnera.bdp.query.reply.Reply;
import com.obnera.bdp.query.reply.cache.CacheTransfer;

/**
 * 短查询格式转换传输
 *
 */
public class ShortSocketTransfer implements IReplyTransfer{
	private ShortSocketTargetPerformer targetTransfer;
	private CacheTransfer cacheTransfer;

	/**
	 * @param replySender socketReplySender
	 * @param cached 记录缓存标识，true:开启缓存，false:不开启缓存
	 */
	public ShortSocketTransfer(SocketReplySender replySender, boolean cached) {
		targetTransfer = new ShortSocketTargetPerformer(replySender);
		if(cached){
			cacheTransfer = new CacheTransfer(targetTransfer);
		}
	}

	@Override
	public void exchange(Call call, Reply reply) throws Exception {
		if(cacheTransfer == null){
			for(DataRecord record: reply.getRecordLst()){
				targetTransfer.exchange(call, reply, record);
			}
		}else{
			cacheTransfer.exchange(call, reply);
		}
		// The call is marked as responded after either path, even when the reply held no records.
		call.setResponsed(true);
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
			// Sends the collected records; with the cache enabled, the wrapper decides when the
			// performer gets used.
			targetTransfer.finish(call);
		}
	}

}
