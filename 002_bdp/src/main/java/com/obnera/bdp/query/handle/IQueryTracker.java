/*
 * Callbacks for one query's lifecycle: validate gates the run, then beginon, complete or
 * exception, and endoff.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.call.Call;

public interface IQueryTracker {

	public boolean validate(Call call) throws Exception;
	
	public void beginon(Call call) throws Exception;
	
	public void complete(Call call) throws Exception;
	
	public void exception(Call call) throws Exception;
	
	public void endoff(Call call) throws Exception;
	
}
