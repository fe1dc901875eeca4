/*
 * Keeps the completed flag of a query offset. Subclasses supply the rest of the QueryOffset
 * contract.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.query.search.QueryOffset;

public abstract class HbaseQueryOffset implements QueryOffset {

    private boolean completed;

    @Override
    public boolean getCompleted() {
        return completed;
    }

    @Override
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

}
