/*
 * Result of offering one record: nextAllow tells the caller whether to keep reading or stop.
 */
package com.obnera.bdp.query.search;

public class RecordAllow {
	
	private boolean nextAllow;

	public RecordAllow(boolean nextAllow) {
		this.nextAllow = nextAllow;
	}
	
	public boolean getNextAllow() {
		return nextAllow;
	}
	public void setNextAllow(boolean nextAllow) {
		this.nextAllow = nextAllow;
	}
}
