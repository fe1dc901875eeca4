/*
 * IMSI lookup that keeps only the MSISDNs found through RedisManager; the users it stores carry no
 * IMSI. Like the regular IMSI translator, it steps aside when users already exist. Unlike that
 * translator, it never calls the cell translator and fails when no number is found.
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
import com.obnera.bdp.query.common.RedisManager;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.model.UserIdentity;
import com.obnera.bdp.query.search.SearchCondition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
* Title:      描述 割接晚模式 IMSI检索 无MSISDN<br>
 */
public class MigrateImsiTranslator implements ICompareTranslator {
	private static Log log = LogFactory.getLog(MigrateImsiTranslator.class);

	@Override
	public ICompare translate(TaskType taskType, String fieldKey, String fieldValue, Value.TYPE dataType,
			Compare.Logic logic, SearchCondition search) throws Exception {
		
		// An earlier MSISDN translation wins, and this field adds nothing.
		if (search.getUsers() != null) {
			// 和MSISDN冲突 则以 MSISDN为准
			log.warn("同时包含MSISDN和IMSI以MSISDN为准");
			return null;
		}

		// Digits and commas only, so "460 01" is rejected before it is split.
		if (!fieldValue.matches("[\\d,]+")) {
			throw new HandleException("IMSI包含非法字符");
		}
		
		String[] valueArr = fieldValue.split(",");
		List<UserIdentity> users = new ArrayList<>();
		for (int i = 0; i < valueArr.length; i++) {
			valueArr[i] = valueArr[i].trim();
			
			// Every entry must be exactly fifteen characters, so an empty entry in "a,,b" also
			// fails.
			if (valueArr[i].length() != 15) {
				throw new HandleException("IMSI输入错误");
			}
		}
		String[] msisdnArr = RedisManager.getMappingValueArr(valueArr);
		for (String msisdn : msisdnArr) {
			// IMSIs without a mapping are dropped, so users can be shorter than the input.
			if (msisdn!=null) {
				users.add(new UserIdentity(null, msisdn));
			}
		}
		
		// 去除空值后无号码则抛出异常
		if (users.isEmpty()) {
			// For example, three IMSIs with no mapping at all fail here instead of leaving an
			// empty user list.
			throw new HandleException("获取号码失败");
		}
		
		// The result lives only on the search; returning null adds no comparison.
		search.setUsers(users);
		
		return null;
	}


	@Override
	public FieldType getFieldType(TaskType taskType, CtlMsg ctlMsg, String field) throws Exception {
		TableConfig tabConfig = TableConfig.getTableConfig(ctlMsg.tableCode);
		if (tabConfig == null) {
			throw new Exception("表配置未知："+ctlMsg);
		}
		int fieldIndex = TableConfigHelper.getCtlColumnIndex(ctlMsg, tabConfig.getImsiColumns());
		return ctlMsg.getFieldTypeByIndex(fieldIndex);
	}

}
