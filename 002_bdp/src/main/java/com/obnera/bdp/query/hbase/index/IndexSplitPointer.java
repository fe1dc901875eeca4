/*
 * Locates one index row in the walk by period, page and row number. Equality and hashing use all
 * three fields, and compareTo orders pointers in walk order.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.query.search.split.SplitPointer;

public class IndexSplitPointer extends SplitPointer {
    int periodIndex, pageIndex, rowIndex;

    public IndexSplitPointer(int periodIndex, int pageIndex, int indexIndex) {
        this.periodIndex = periodIndex;
        this.pageIndex = pageIndex;
        this.rowIndex = indexIndex;
    }

    /**
     * Compares the three positions directly, without building another pointer.
     */
    public boolean equals(int periodIndex, int pageIndex, int indexIndex) {
        if(this.periodIndex == periodIndex && this.pageIndex == pageIndex && this.rowIndex == indexIndex) {
            return true;
        }
        return false;
    }

    public String toString() {
        return "periodIndex[" + periodIndex + "] pageIndex[" + pageIndex + "] rowIndex[" + rowIndex + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + pageIndex;
        result = prime * result + periodIndex;
        result = prime * result + rowIndex;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IndexSplitPointer other = (IndexSplitPointer) obj;
        if (pageIndex != other.pageIndex)
            return false;
        if (periodIndex != other.periodIndex)
            return false;
        if (rowIndex != other.rowIndex)
            return false;
        return true;
    }

    @Override
    public int compareTo(SplitPointer o) {
        // Only another IndexSplitPointer can be compared; any other SplitPointer makes the cast
        // fail.
        IndexSplitPointer r = (IndexSplitPointer)o;
        // Period decides first, then page, then row: (1, 0, 199) sorts before (1, 1, 0), and (2,
        // 0, 0) after both. The result is 0 exactly when equals returns true.
        return periodIndex > r.periodIndex ? 1 :
                periodIndex < r.periodIndex ? -1 :
                        pageIndex > r.pageIndex ? 1 :
                                pageIndex < r.pageIndex ? -1 :
                                        rowIndex > r.rowIndex ? 1 :
                                                rowIndex < r.rowIndex ? -1 : 0;
    }
}
