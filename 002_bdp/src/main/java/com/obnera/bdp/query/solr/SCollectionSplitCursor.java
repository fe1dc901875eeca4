/*
 * A split cursor that carries a single integer start position.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.query.search.split.SplitCursor;

public class SCollectionSplitCursor extends SplitCursor {
	int start;

	public SCollectionSplitCursor(int start) {
		this.start = start;
	}

}
