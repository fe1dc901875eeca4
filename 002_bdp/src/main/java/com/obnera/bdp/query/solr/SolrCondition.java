/*
 * Solr-specific search condition that adds three things to the wrapper: the collection type to
 * query (COL2 unless set), the name of the rowkey field, and a map from field name to its
 * comparison pairs. It is a plain holder whose setters store the given values as they are.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.common.condition.Pair;
import com.obnera.bdp.common.control.SCollectionType;
import com.obnera.bdp.query.search.SearchConditionWrapper;

import java.util.List;
import java.util.Map;

public class SolrCondition extends SearchConditionWrapper {
	/** collection类型 */
	private SCollectionType collectionType = SCollectionType.COL2;
	/** rowkey 字段 */
	private String rowkeyField;
	/** 字段,>=<条件pair */
	private Map<String, List<Pair<String, String>>> fieldPairMap;

	public SCollectionType getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(SCollectionType collectionType) {
		this.collectionType = collectionType;
	}

	public String getRowkeyField() {
		return rowkeyField;
	}

	public void setRowkeyField(String rowkeyField) {
		this.rowkeyField = rowkeyField;
	}

	public Map<String, List<Pair<String, String>>> getFieldPairMap() {
		return fieldPairMap;
	}

	public void setFieldPairMap(
			Map<String, List<Pair<String, String>>> fieldPairMap) {
		this.fieldPairMap = fieldPairMap;
	}

}
