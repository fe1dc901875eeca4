/*
 * Identifies one split by its group, period and shard indexes. It supplies value equality, a
 * matching hash and a total order so that splits can be keyed in maps and sorted group first, then
 * period, then shard.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.query.search.split.SplitPointer;

@SuppressWarnings("rawtypes")
public class HbaseSplitPointer extends SplitPointer {
	
	public int groupIndex;
	public int periodIndex;
	public int shardIndex;
	
	public HbaseSplitPointer(int groupIndex, int periodIndex, int shardIndex) {
		this.groupIndex = groupIndex;
		this.periodIndex = periodIndex;
		this.shardIndex = shardIndex;
	}
	
	@Override
	public String toString() {
		return "groupIndex[" + groupIndex + "]"
				+" periodIndex[" + periodIndex + "]"
				+" shardIndex[" + shardIndex + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-multiplier fold. For (1,2,3): 31+1=32, 32*31+2=994, 994*31+3=30817.
		result = prime * result + groupIndex;
		result = prime * result + periodIndex;
		result = prime * result + shardIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass())
			return false;
		HbaseSplitPointer other = (HbaseSplitPointer) obj;
		if (groupIndex != other.groupIndex)
			return false;
		if (periodIndex != other.periodIndex)
			return false;
		if (shardIndex != other.shardIndex)
			return false;
		return true;
	}
	
	@Override
	public int compareTo(SplitPointer o) {
		// The cast throws ClassCastException if another SplitPointer subtype is compared.
		HbaseSplitPointer r = (HbaseSplitPointer) o;
	    
		// Lexicographic order: (0,5,1) sorts before (1,0,0) because groupIndex decides first, and
		// shardIndex matters only when group and period tie.
		return
		  groupIndex > r.groupIndex ? 1 :
		  groupIndex < r.groupIndex ? -1 :
		  periodIndex > r.periodIndex ? 1 :
		  periodIndex < r.periodIndex ? -1 :
		  shardIndex > r.shardIndex ? 1 :
		  shardIndex < r.shardIndex ? -1 : 0;
	}
}
