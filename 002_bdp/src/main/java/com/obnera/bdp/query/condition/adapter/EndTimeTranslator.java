/*
 * Reads a time bound into the search's start or end time rather than into a comparison, so
 * translate always returns null. Upper bounds set the end time and lower bounds set the start
 * time.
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

/**
 * <p>
* Title:      时间翻译器<br>
 */
public class EndTimeTranslator implements ICompareTranslator {

	@Override
	public ICompare translate(TaskType taskType, String fieldKey, String fieldValue, Value.TYPE dataType,
			Compare.Logic logic, SearchCondition search) throws Exception {
		
		// A new formatter is made for each call because SimpleDateFormat keeps internal state and
		// is not thread-safe.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// Equal, like and any other logic are rejected, because only a range bound maps onto the
		// start or end time.
		switch (logic) {
		case lessThan:
		case lessEqual:
			// A value without the time part fails to parse and throws ParseException.
			search.setEndtime(sf.parse(fieldValue));
			break;
		case greaterEqual:
		case greaterThan:
			search.setStarttime(sf.parse(fieldValue));
			break;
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
