/*
 * Identifies a split of an Impala query by table index and period index. equals and hashCode both
 * use the two fields, and compareTo orders by table index, then period index. compareTo casts its
 * argument, so comparing with another SplitPointer type throws ClassCastException.
 */
package com.obnera.bdp.query.impala;

import com.obnera.bdp.query.search.split.SplitPointer;

public class ImpalaSplitPointer extends SplitPointer{

	int tabIndex;
	int periodIndex;
	
	public ImpalaSplitPointer(int tabIndex,int periodIndex){
		this.tabIndex = tabIndex;
		this.periodIndex = periodIndex;
	}
	
	public String toString(){
		return "tabIndex[" + tabIndex + "] periodIndex[" + periodIndex + "]";
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + periodIndex;
		result = prime * result + tabIndex;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImpalaSplitPointer other = (ImpalaSplitPointer) obj;
		if (periodIndex != other.periodIndex)
			return false;
		if (tabIndex != other.tabIndex)
			return false;
		return true;
	}

	@Override
	public int compareTo(SplitPointer o) {
		ImpalaSplitPointer r = (ImpalaSplitPointer) o;
		return this.tabIndex > r.tabIndex ? 1 :
			   this.tabIndex < r.tabIndex ? -1 :
			   this.periodIndex > r.periodIndex ? 1 :
			   this.periodIndex < r.periodIndex ? -1 : 0;
	}	
}
