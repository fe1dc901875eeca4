/*
 * Stores a comma list of MSISDNs as users on the search, with no IMSI lookup. Empty entries are
 * skipped, each remaining entry must parse as a positive long, and at least one must remain. No
 * comparison is built, so translate always returns null.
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
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.model.UserIdentity;
import com.obnera.bdp.query.search.SearchCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
* Title:      描述 割接晚模式MSISDN翻译类<br>
 */
public class MigrateMsisdnTranslator implements ICompareTranslator {

	@Override
	public ICompare translate(TaskType taskType, String fieldKey, String fieldValue, Value.TYPE dataType,
			Compare.Logic logic, SearchCondition search) throws Exception {
		// A value made only of commas passes this check, and the empty-list test below catches it.
		if (!fieldValue.matches("[\\d,]+")) {
			throw new HandleException("MSISDN包含非法字符");
		}
		
		String[] valueArr = fieldValue.split(",");
		List<UserIdentity> users = new ArrayList<>();
		
		try {
			for (int i = 0; i < valueArr.length; i++) {
				String msisdn = valueArr[i].trim();
				// Empty entries are skipped, so "138,,139" gives two users.
				if (!msisdn.isEmpty()) {
					// This also rejects all-zero numbers such as "000".
					if (Long.parseLong(msisdn) <= 0) {
						throw new HandleException("号码输入错误");
					} 
					users.add(new UserIdentity(null, msisdn)); // 注意 users创建时去除了空值的数据
				}
			}
		} catch (Exception e) {
			// Overflowing numbers and the HandleException above both end up here with the same
			// message.
			throw new HandleException("号码输入错误");
		}
		
		// For example, "," splits into no elements at all, so it fails here.
		if (users.isEmpty()) {
			throw new HandleException("号码输入错误");
		}
		
		search.setUsers(users);
		
		return null;
	}

	@Override
	public FieldType getFieldType(TaskType taskType, CtlMsg ctlMsg, String field) throws Exception {
		TableConfig tabConfig = TableConfig.getTableConfig(ctlMsg.tableCode);
		if (tabConfig == null) {
			throw new Exception("表配置未知："+ctlMsg);
		}
		// The type comes from the configured MSISDN columns as found in this control message.
		int fieldIndex = TableConfigHelper.getCtlColumnIndex(ctlMsg, tabConfig.getMsisdnColumns());
		return ctlMsg.getFieldTypeByIndex(fieldIndex);
	}

}
