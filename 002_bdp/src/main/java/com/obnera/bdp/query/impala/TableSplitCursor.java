/*
 * Row offset in a split where a resumed search starts.
 */
package com.obnera.bdp.query.impala;

import com.obnera.bdp.query.search.split.SplitCursor;

public class TableSplitCursor extends SplitCursor{

	int start;
	
	public TableSplitCursor(int start) {
		this.start = start;
	}
}
