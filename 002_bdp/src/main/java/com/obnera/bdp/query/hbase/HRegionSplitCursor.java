/*
 * Marks where a region scan should resume, holding the row to continue from.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.query.search.split.SplitCursor;

public class HRegionSplitCursor extends SplitCursor {

    public byte[] nextRow;

    public HRegionSplitCursor(byte[] nextRow) {
        this.nextRow = nextRow;
    }
}
