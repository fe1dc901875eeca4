/*
 * Turns a time condition into bounds set directly on the search instead of a compare expression:
 * the less-than forms set the search end time, the greater-than forms set its start time, and
 * translate then returns null. getFieldType reports the field as a plain string whatever the task
 * or message.
 */
package com.obnera.bdp.query.condition.adapter;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.FieldType;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.search.SearchCondition;

import java.text.SimpleDateFormat;

public class StartTimeTranslator implements ICompareTranslator {

	@Override
	public ICompare translate(TaskType taskType, String fieldKey, String fieldValue, Value.TYPE dataType, Compare.Logic logic,
							  SearchCondition search) throws Exception {
		// Values must match this pattern exactly; text that does not parse makes parse throw
		// ParseException out of translate.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 需将时间范围条件去掉 改为 starttime 和endtime
		switch (logic) {
			// Strict and inclusive bounds are handled alike, both becoming the end time.
			case lessThan:
			case lessEqual:
				search.setEndtime(format.parse(fieldValue));
				break;
			case greaterEqual:
			case greaterThan:
				search.setStarttime(format.parse(fieldValue));
				break;
			// Any other logic, such as equality, is rejected.
			default:
				throw new HandleException("时间范围不合法");
		}
		return null;
	}

	@Override
	public FieldType getFieldType(TaskType taskType, CtlMsg ctlMsg, String field) throws Exception {
		return FieldType.STRING;
	}

}
