/*
 * Builds the comparison for any field without a dedicated translator. Device keys are only logged,
 * and TACID is searched as the IMEI field. A key containing "|" becomes an AND of equal
 * comparisons, pairing each key with the value at the same position. Other keys get a single
 * comparison over the comma-separated values, and like searches get a trailing wildcard.
 */
package com.obnera.bdp.query.condition.adapter;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.FieldType;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.common.BizData;
import com.obnera.bdp.query.condition.assistant.CompareBuilder;
import com.obnera.bdp.query.search.SearchCondition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <p>
* Title:      描述 默认查询字段翻译器
 */
public class DefaultCompareTranslator implements ICompareTranslator {
	private static Log log = LogFactory.getLog(DefaultCompareTranslator.class);
	/**
	 * 支持多值查询
	 * 支持 | 多字段查询
	 */
	@Override
	public ICompare translate(TaskType taskType, String fieldKey, String fieldValue, Value.TYPE dataType,
			Compare.Logic logic, SearchCondition search) throws Exception {
		// Split on commas first; the multi-key branch below re-splits the value on "|" instead.
		String[] valueArr = fieldValue.split(",");
		if (BizData.isDeviceKey(fieldKey)) {
			log.debug("*********device key: "+fieldKey);
		} else if ("TACID".equals(fieldKey)) {
			// The TACID values keep the logic and the trailing-wildcard handling below; only the
			// field name changes.
			fieldKey = "IMEI";
		} else {  // 按照 | 分割 多字段
			String[] keys = fieldKey.split("\\|");
			if (keys.length>1) {
				valueArr = fieldValue.split("\\|");
				Condition condition = new Condition(ICompare.Connector.and);
				for (int i = 0,len =keys.length; i < len; i++) {
					// Each pair is compared with equal whatever logic was passed in, so "A|B" with
					// "1|2" becomes A = 1 AND B = 2.
					condition.add(CompareBuilder.buildCompare(keys[i], dataType, valueArr[i], Compare.Logic.equal));
				}
				return condition;
			}
		}
		
		// For example, "135" becomes "135*", while "13?5" and "*35" are kept as typed.
		if (logic == Compare.Logic.like) {
			for (int i = 0,len = valueArr.length; i < len; i++) {
				String value = valueArr[i];
				if (!(value.contains("*") || value.contains("?"))) {
					valueArr[i] = value+"*";
				}
			}
		}
		
		return CompareBuilder.buildCompare(fieldKey, dataType, valueArr, logic);
	}

	@Override
	public FieldType getFieldType(TaskType taskType, CtlMsg ctlMsg, String field) throws Exception {
		// The field is found by its name in the control message.
		int fieldIndex = ctlMsg.getFieldIndexByName(field);
		return ctlMsg.getFieldTypeByIndex(fieldIndex);
	}

}
