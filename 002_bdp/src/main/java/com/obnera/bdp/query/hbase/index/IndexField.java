/*
 * Describes one index of a table: the table code, the index position, and the ordered list of
 * field positions the index covers. equals and hashCode use all three fields. That is what lets
 * HbaseChainIndexManager.deleteIndex find surviving entries with Set.contains. Both constructors
 * copy the given positions into the class's own list. getFieldPosition returns that live list, so
 * changing it after the object is placed in a hash set or map changes its hash and breaks later
 * lookups.
 */
package com.obnera.bdp.query.hbase.index;

import java.util.ArrayList;
import java.util.List;

/**
 * 表索引清单
 *
 */
public class IndexField {
	private String tabCode;
	//用于cursor的indexPosition下标区分各期索引
	private int indexPosition;
	//索引所包含的字段下标
	private List<Integer> fieldPositions = new ArrayList<Integer>();
	
	/**
	 * Varargs form. For example, new IndexField("31", 3, 1, 9) gives the field list [1, 9].
	 */
	public IndexField (String tabCode, int indexPosition, Integer... fieldPositionArr) {
		this.tabCode = tabCode;
		this.indexPosition = indexPosition;
		for (Integer fieldPosition : fieldPositionArr) {
			this.fieldPositions.add(fieldPosition);
		}
	}
	
	public IndexField (String tabCode, int indexPosition, List<Integer> fieldPositionArr) {
		this.tabCode = tabCode;
		this.indexPosition = indexPosition;
		// The caller's list is copied, so later changes to it do not affect this index. A null
		// list throws NullPointerException.
		this.fieldPositions.addAll(fieldPositionArr);
	}

	public String getTabCode() {
		return tabCode;
	}

	public int getIndexPosition() {
		return indexPosition;
	}

	public List<Integer> getFieldPosition() {
		return fieldPositions;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Field order counts: [1, 9] and [9, 1] are different indexes.
		result = prime * result + ((fieldPositions == null) ? 0 : fieldPositions.hashCode());
		result = prime * result + indexPosition;
		result = prime * result + ((tabCode == null) ? 0 : tabCode.hashCode());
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
		IndexField other = (IndexField) obj;
		if (fieldPositions == null) {
			if (other.fieldPositions != null)
				return false;
		} else if (!fieldPositions.equals(other.fieldPositions))
			return false;
		if (indexPosition != other.indexPosition)
			return false;
		if (tabCode == null) {
			if (other.tabCode != null)
				return false;
		} else if (!tabCode.equals(other.tabCode))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "tableCode:" + tabCode + " indexPosition:" + indexPosition + " fieldPosition:" + fieldPositions;
	}
	
}
