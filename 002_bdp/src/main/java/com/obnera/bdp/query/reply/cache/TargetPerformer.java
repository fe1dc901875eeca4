/*
 * Receives windowed records; CacheTransfer compares exchange's returned count to the limit before
 * calling finish.
 */
package com.obnera.bdp.query.reply.cache;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.reply.Reply;

public interface TargetPerformer {
	
	public int exchange(Call call,Reply reply,DataRecord record)throws Exception;
		
	public void finish(Call call)throws Exception;

}
