/*
 * A task result that also carries a ResultProgress, alongside the split pointer and cursor passed
 * to the parent.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.split.SplitCursor;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitSearchTask;

public class IndexItemResult extends SplitSearchTask.TaskResult {
	/**
	 * Package-private, so code in this package reads it directly.
	 */
	ResultProgress resultProgress;
	
	public IndexItemResult(SplitPointer splitPointer, SplitCursor splitCursor, ResultProgress resultProgress) {
		super(splitPointer, splitCursor);
		this.resultProgress = resultProgress;
	}
}
