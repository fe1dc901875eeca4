/*
 * Identifies a Solr search split by table-group index and time-period index. It defines equality,
 * hashing and an ordering that compares group first and then period.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.query.search.split.SplitPointer;

public class SolrSplitPointer extends SplitPointer {

	int groupIndex;
	int periodIndex;
	
	public SolrSplitPointer(int groupIndex, int periodIndex) {
		this.groupIndex = groupIndex;
		this.periodIndex = periodIndex;
	}

	@Override
	public String toString() {
		return "groupIndex["+groupIndex+"]" +
				" periodIndex["+periodIndex+"]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + groupIndex;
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
		SolrSplitPointer other = (SolrSplitPointer) obj;
		if (groupIndex != other.groupIndex)
			return false;
		if (periodIndex != other.periodIndex)
			return false;
		return true;
	}

	@Override
	public int compareTo(SplitPointer o) {
		SolrSplitPointer r = (SolrSplitPointer) o;
        // Orders by groupIndex, then periodIndex, so (1,5) sorts before (2,0). It works only
        // against other SolrSplitPointer instances, since the cast throws otherwise.
        return groupIndex > r.groupIndex ?
        		1 : (groupIndex < r.groupIndex ? -1 :
        		(periodIndex > r.periodIndex ?
        		1 : (periodIndex < r.periodIndex ? -1 :
        		0)));
	}

}
