/*
 * Holds the progress state of a paged cell search between calls.
 */
package com.obnera.bdp.query.hbase.cell;

import com.obnera.bdp.query.hbase.HbaseConcurrentQueryOffset;

public class CellCursor extends HbaseConcurrentQueryOffset {
	
}
