/*
 * Minimal offset contract: it only records whether the query has finished.
 */
package com.obnera.bdp.query.search;

public interface QueryOffset {
	
	public boolean getCompleted();
	
	public void setCompleted(boolean completed);
}
