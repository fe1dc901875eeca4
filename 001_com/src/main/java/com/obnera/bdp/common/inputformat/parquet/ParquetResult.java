package com.obnera.bdp.common.inputformat.parquet;

import com.obnera.bdp.common.control.BizTable;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.GroupType;

/**
 * One row of a Parquet file of a Hive/Impala table, fields in the order of the file schema (or of
 * the projection set in "parquet.read.schema"). The reader refills the same object for every row.
 */
public class ParquetResult {

	/**
	 * Table folder name, lowercase as Hive keeps it.
	 */
	private final String tabName;
	private String tabCode;
	private Group group;

	public ParquetResult(String tabName) {
		this.tabName = tabName;
	}

	void setGroup(Group group) {
		this.group = group;
	}

	public int getFieldCount() {
		return group.getType().getFieldCount();
	}

	/**
	 * Null when the field has no value in this row.
	 */
	public String getString(int fieldIndex) {
		if (group.getFieldRepetitionCount(fieldIndex) == 0) {
			return null;
		}
		return group.getValueToString(fieldIndex, 0);
	}

	/**
	 * By field name, case ignored: ctl heads are uppercase, Hive writes lowercase column names.
	 * Null when the file has no such field.
	 */
	public String getString(String fieldName) {
		GroupType type = group.getType();
		for (int i = 0; i < type.getFieldCount(); i++) {
			if (type.getFieldName(i).equalsIgnoreCase(fieldName)) {
				return getString(i);
			}
		}
		return null;
	}

	/**
	 * Code of the table the file belongs to, looked up by the table folder name on first use.
	 */
	public String getTabCode() {
		if (tabCode == null) {
			tabCode = BizTable.getCodeByName(tabName.toUpperCase());
		}
		return tabCode;
	}

}
