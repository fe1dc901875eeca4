/*
 * Contract for reply consumers: setup before, exchange for each reply, then cleanup after the
 * stream ends.
 */
package com.obnera.bdp.query.reply;

import com.obnera.bdp.query.call.Call;

public interface IReplyTransfer {
	
	public void exchange(Call call, Reply reply)throws Exception;
		
	public void setup(Call call)throws Exception;
	
	public void cleanup(Call call)throws Exception;

}
