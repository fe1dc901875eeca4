/*
 * Assembles compare expressions for search conditions. getValueType finds a field's declared type,
 * first by its index in the control message and, for names not found there, through the task
 * type's field translator; it then folds that type into number, float or text. The buildCompare
 * overloads wrap a key and its value or values into a single, range or multi-value compare.
 */
package com.obnera.bdp.query.condition.assistant;

import com.obnera.bdp.common.condition.Array;
import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.condition.ValueArray;
import com.obnera.bdp.common.config.FieldType;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.condition.adapter.ICompareTranslator;
import com.obnera.bdp.query.exception.HandleException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"rawtypes"})
public class CompareBuilder {
	
	// 以下字段取普通条件
	@Deprecated
	protected static Set<String> excludeFields = new HashSet<>(Arrays.asList(new String[] {"PROCEDURE_STARTTIME", "PROCEDURE_ENDTIME"}));
	
	// 获取字段值类型
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Value.TYPE getValueType(TaskType taskType, CtlMsg ctlMsg, String field) throws Exception {
		FieldType fieldType = null;
		int fieldIndex = ctlMsg.getFieldIndexByName(field);
		// A negative index means the message has no such field, so only then is a translator
		// consulted; a translator reporting STRING, as StartTimeTranslator does, yields TEXT
		// below.
		if (fieldIndex < 0) {
			
			ICompareTranslator translator = taskType.getFieldTranslator(field);
			if (translator == null) {
				throw new HandleException("字段名不合法："+field);
			}
			fieldType = translator.getFieldType(taskType, ctlMsg, field);
		} else {
			fieldType = ctlMsg.getFieldTypeByIndex(fieldIndex);
		}
		
		// All integer widths map to NUMBER and FLOAT or DOUBLE to FLOAT; any other type falls to
		// TEXT.
		switch (fieldType) {
		case NUMBER:
		case TINYINT:
		case SMALLINT:
		case INT:
		case BIGINT:
			return Value.TYPE.NUMBER;
		case FLOAT:
		case DOUBLE:
			return Value.TYPE.FLOAT;
		default:
			return Value.TYPE.TEXT;
		}
	}
	
	// 单一表达式
	@SuppressWarnings("unchecked")
	public static Compare buildCompare(String key, Value.TYPE type, String value, Compare.Logic logic) {
		return new Compare(new Field(key), Value.toValue(type, value), logic);
	}
	
	// 范围表达式
	public static Compare buildCompare(String key, Value.TYPE type, String valueLow, String valueHigh, Compare.Logic logic) {
		@SuppressWarnings("unchecked")
		Array<String> array = new Array(type, new String[] {valueLow, valueHigh});
		@SuppressWarnings("unchecked")
		ValueArray<String> valueArray = new ValueArray(type, array);
		return new Compare(new Field(key), valueArray, logic, Compare.Scene.range);
	}
	
	// 多值表达式
	public static Compare buildCompare(String key, Value.TYPE type, String[] values, Compare.Logic logic) {
		// A single value falls back to the single-value compare with the same logic; an empty
		// array fails at values[0] with ArrayIndexOutOfBoundsException.
		if (values.length > 1) {
			@SuppressWarnings("unchecked")
			Array<String> array = new Array(type, values);
			@SuppressWarnings("unchecked")
			ValueArray<String> valueArray = new ValueArray(type, array);
			return new Compare(new Field(key), valueArray, logic, Compare.Scene.multiple);
		}
		return buildCompare(key, type, values[0], logic);
	}
	
}
