/*
 * Collects every record of a short query and sends them all in one reply at finish, instead of in
 * replyBatchSize batches like its parent. exchange returns the running record count.
 */
package com.obnera.bdp.query.reply.socket;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.reply.Reply;

import java.util.ArrayList;
import java.util.List;

public class ShortSocketTargetPerformer extends SocketTargetPerformer {

	private List<DataRecord> recordReturn = new ArrayList<>(100);
	private Reply reply;

	public ShortSocketTargetPerformer(SocketReplySender replySender) {
		super(replySender);
	}

	@Override
	public int exchange(Call call, Reply reply, DataRecord record) throws Exception {
		this.reply = reply;
		recordReturn.add(record);
		
		return recordReturn.size();
	}

	@Override
	public void finish(Call call) throws Exception {
		// Nothing is sent when no record arrived.
		if(!recordReturn.isEmpty()){
			reply(call, reply, recordReturn);
		}
	}

}
