/*
 * Status values that MigrateTracker writes into the status column of cfg_query_task.
 */
package com.obnera.bdp.query.handle.migrate;

public enum BgTaskState {
	MIG_EXECUTING(1),MIG_COMPLETED(2);
	
	public final int status;
	private BgTaskState(int status){
		this.status = status;
	}
}
