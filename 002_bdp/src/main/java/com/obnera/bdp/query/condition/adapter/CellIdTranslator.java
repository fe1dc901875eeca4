/*
 * Turns a cell field into a comparison and records the cell list on the shared SearchCondition. On
 * the first call it splits the comma list, checks that each entry is a positive number, and stores
 * it on the search. A comparison is built only once users are present on the search; before that
 * it returns null. The IMSI and MSISDN translators in this package set users and then call the
 * translator registered for CELL_ID again with a null value, and that call reuses the stored
 * cells.
 */
package com.obnera.bdp.query.condition.adapter;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.FieldType;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.config.TableConfigHelper;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.condition.assistant.CompareBuilder;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.search.SearchCondition;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * <p>
* Title:      描述<小区>field的翻译器
 */
public class CellIdTranslator implements ICompareTranslator {

	@Override
	public ICompare translate(TaskType taskType, String fieldKey, String fieldValue, Value.TYPE dataType,
			Compare.Logic logic, SearchCondition search) throws Exception {
		String[] valueArr = null;
		List<String> cells = search.getCells();
		// On a repeat call the stored cells are used and fieldValue, which may then be null, is
		// never read.
		if (cells != null) { // 小区已由其他翻译器设置
			valueArr = cells.toArray(new String[cells.size()]);
		} else {
			valueArr = fieldValue.split(",");
			cells = Arrays.asList(valueArr);
			try {
				for (String cell : cells) {
					if (Long.parseLong(cell) <= 0) {
						throw new HandleException("小区输入错误");
					}
				}
			} catch (Exception e) {
				// The catch also wraps the HandleException thrown just above, so "0" and "12,abc"
				// both end in the same message.
				throw new HandleException("小区输入错误");
			}
			search.setCells(cells);
		}

		// With no users yet this returns null and leaves only the stored cells, which a later user
		// translator turns into a comparison.
		if (search.getUsers() != null) { // 有用户条件时才生成小区条件
			// 未指定类型时 读取第一个表的控制信息
			if (dataType == null) {
				// Needs at least one table control message on the search; the first table decides
				// the value type.
				CtlMsg ctlMsg =  search.getTabmsgs().get(0);
				dataType = CompareBuilder.getValueType(taskType, ctlMsg, "CELL_ID");
			}
			// For example, "101,102" gives a multi-value comparison, while "101" gives a
			// single-value one.
			if (valueArr.length > 1) {
				return CompareBuilder.buildCompare(fieldKey, dataType, valueArr, logic);
			}
			return CompareBuilder.buildCompare(fieldKey, dataType, valueArr[0], logic);
		}
		return null;
	}

	@Override
	public FieldType getFieldType(TaskType taskType, CtlMsg ctlMsg, String field) throws Exception {
		TableConfig tabConfig = TableConfig.getTableConfig(ctlMsg.tableCode);
		if (tabConfig == null) {
			throw new Exception("表配置未知："+ctlMsg);
		}
		// The type comes from where the configured cell columns sit in this control message, not
		// from the field name.
		int fieldIndex = TableConfigHelper.getCtlColumnIndex(ctlMsg, tabConfig.getCellColumns());
		return ctlMsg.getFieldTypeByIndex(fieldIndex);
	}

}
