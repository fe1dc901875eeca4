/*
 * Identifies one page within one period of an index scan. Equality and hashing use both indexes.
 * compareTo orders by period and then by page, which gives a stable order as a key in
 * IndexItemPretreatSearcher's ConcurrentSkipListMap.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.query.search.split.SplitPointer;

//单表索引指针
public class IndexItemPointer extends SplitPointer {
	//索引期下标
	int periodIndex;
	//期内分页下标
	int pageIndex;
	
	public IndexItemPointer(int periodIndex, int pageIndex) {
		this.periodIndex = periodIndex;
		this.pageIndex = pageIndex;
	}
	
	//按期、页下标比较，不用重建Pointer
	public boolean equals(int periodIndex, int pageIndex) {
		if (this.periodIndex == periodIndex && this.pageIndex == pageIndex) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "periodIndex[" + periodIndex + "] pageIndex[" + pageIndex + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + pageIndex;
		result = prime * result + periodIndex;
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
		IndexItemPointer other = (IndexItemPointer) obj;
		if (pageIndex != other.pageIndex)
			return false;
		if (periodIndex != other.periodIndex)
			return false;
		return true;
	}

	@Override
	public int compareTo(SplitPointer o) {
		// Any other SplitPointer type throws ClassCastException. For example, (1,5) against (2,0)
		// gives -1, and (2,3) against (2,1) gives 1.
		IndexItemPointer r = (IndexItemPointer) o;
		return periodIndex > r.periodIndex ? 1 : periodIndex < r.periodIndex ? -1 : pageIndex > r.pageIndex ? 1 : pageIndex < r.pageIndex ? -1 : 0;
	}
	
	
}
