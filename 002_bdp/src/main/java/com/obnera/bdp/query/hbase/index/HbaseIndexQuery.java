/*
 * Holds the index chosen for one table: the table code, either an index position or an
 * HbaseRowKeyRule, the field positions the index covers, and the condition built over them. Each
 * constructor sets only one of position and rule, and the other stays null. The object keeps the
 * list and condition it is given, with no copy. toString leaves out the rule and the field
 * positions.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.index.hbase.HbaseRowKeyRule;

import java.util.List;

/**
 * 对一张表单个索引的操作
 */
public class HbaseIndexQuery {
	private String tabCode;
	private Integer indexPosition;
	private HbaseRowKeyRule indexRule;
	//此索引所包含的字段下标
	private List<Integer> fieldPositions;
	//索引对应的条件数据
	private ICompare indexCondition;
	
	/**
	 * Used by HbaseChainIndexManager.buildIndexCondition. indexRule stays null.
	 */
	public HbaseIndexQuery(String tabCode, Integer indexPosition, List<Integer> fieldPositions, ICompare indexCondition) {
		this.tabCode = tabCode;
		this.indexPosition = indexPosition;
		this.fieldPositions = fieldPositions;
		this.indexCondition = indexCondition;
	}
	
	/**
	 * A rule-based variant, where indexPosition stays null.
	 */
	public HbaseIndexQuery(String tabCode, HbaseRowKeyRule indexRule, List<Integer> fieldPositions, ICompare indexCondition) {
		this.tabCode = tabCode;
		this.indexRule = indexRule;
		this.fieldPositions = fieldPositions;
		this.indexCondition = indexCondition;
	}

	public String getTabCode() {
		return tabCode;
	}

	public void setTabCode(String tabCode) {
		this.tabCode = tabCode;
	}

	public Integer getIndexPosition() {
		return indexPosition;
	}

	public void setIndexPosition(Integer indexPosition) {
		this.indexPosition = indexPosition;
	}

	public HbaseRowKeyRule getIndexRule() {
		return indexRule;
	}

	public void setIndexRule(HbaseRowKeyRule indexRule) {
		this.indexRule = indexRule;
	}

	public List<Integer> getFieldPositions() {
		return fieldPositions;
	}

	public void setFieldPositions(List<Integer> fieldPositions) {
		this.fieldPositions = fieldPositions;
	}

	public ICompare getIndexCondition() {
		return indexCondition;
	}

	public void setIndexCondition(ICompare indexCondition) {
		this.indexCondition = indexCondition;
	}

	@Override
	public String toString() {
		return "HbaseIndexQuery > tableCode:" + tabCode + " indexPosition:" + indexPosition + " indexCondition:" + indexCondition;
	}

	
}
