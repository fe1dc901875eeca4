/*
 * Plain holder of a parsed query's parts. Each field is set and read on its own and nothing is
 * derived or checked, so whoever fills it must give the table code, the name and the control
 * message of the same table.
 */
package com.obnera.bdp.query.condition.assistant;

import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.control.CtlMsg;

import java.util.List;

/**
 * 解析SQL的结果<br>
 * The table (code, upper-cased name and its latest control message), the selected field names
 * and the WHERE condition.
 */
public class SqlElement {
	private String tableCode;
	private String tableName;
	private CtlMsg ctlMsg;
	private List<String> fieldNames;
	private Condition condition;

	public String getTableCode() {
		return tableCode;
	}

	public void setTableCode(String tableCode) {
		this.tableCode = tableCode;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public CtlMsg getCtlMsg() {
		return ctlMsg;
	}

	public void setCtlMsg(CtlMsg ctlMsg) {
		this.ctlMsg = ctlMsg;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	/**
	 * The list is kept by reference, so later changes by the caller show through the getter.
	 */
	public void setFieldNames(List<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}
}
