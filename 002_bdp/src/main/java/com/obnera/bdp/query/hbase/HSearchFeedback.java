/*
 * Pairs the row at which a search can continue with a count. Both can be set through the
 * constructor or the setters.
 */
package com.obnera.bdp.query.hbase;

public class HSearchFeedback {

    private byte[] nextRow;

    private int count;

    public HSearchFeedback() {
    }

    public HSearchFeedback(byte[] nextRow, int count) {
        this.nextRow = nextRow;
        this.count = count;
    }

    public byte[] getNextRow() {
        return nextRow;
    }

    public void setNextRow(byte[] nextRow) {
        this.nextRow = nextRow;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
