/*
 * A SplitHandler whose advance and completion callbacks both do nothing.
 */
package com.obnera.bdp.query.search.split;

public class SimpleSplitHandler implements SplitHandler {
	
	public void nextSplit(SplitSearchTask task, SplitPointer splitPointer) throws Exception {
	}
	
	public void completeSplit(SplitSearchTask task, SplitPointer splitPointer) throws Exception {
	}
	
}
