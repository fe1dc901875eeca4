/*
 * Value holder describing a filter over one table: its code, the fields the condition uses, the
 * comparison condition and the columns to return.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.condition.ICompare;

import java.util.List;

public class TableFilterQuery {

	private String tabCode;
	private List<Field> fields;
	private ICompare condition;
	private List<String> selectFields;

	public TableFilterQuery(String tabCode, List<Field> fields, ICompare condition, List<String> selectFields) {
		this.tabCode = tabCode;
		this.fields = fields;
		this.condition = condition;
		this.selectFields = selectFields;
	}
	
	public String getTabCode() {
		return tabCode;
	}

	public void setTabCode(String tabCode) {
		this.tabCode = tabCode;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public ICompare getCondition() {
		return condition;
	}

	public void setCondition(ICompare condition) {
		this.condition = condition;
	}

	public List<String> getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(List<String> selectFields) {
		this.selectFields = selectFields;
	}

	/**
	 * Prints the table code, condition fields and condition but leaves out the selected fields;
	 * the text begins with TableIndexQuery, so log searches must use that label.
	 */
	@Override
	public String toString() {

		StringBuilder sbudiler = new StringBuilder();

		sbudiler.append("TableIndexQuery > tableCode:").append(tabCode);
		sbudiler.append(" conditionFields:").append(fields);
		sbudiler.append(" condition:").append(condition);

		return sbudiler.toString();
	}
}
