/*
 * Contract for the per-field translators that turn one query field into a comparison or into state
 * on the search.
 */
package com.obnera.bdp.query.condition.adapter;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.FieldType;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.search.SearchCondition;

/**
 * 
 * <p>
* Title:      描述查询字段的翻译器
 */
public interface ICompareTranslator {

	/**
	 * Returns a comparison to add to the query, or null when the value was only stored on the
	 * search.
	 */
	ICompare translate(TaskType taskType, String fieldKey, String fieldValue, Value.TYPE dataType, Compare.Logic logic, SearchCondition search)
			throws Exception;

	/**
	 * Gives the storage type of the field in the table described by ctlMsg.
	 */
	FieldType getFieldType(TaskType taskType, CtlMsg ctlMsg, String field) throws Exception;

}
