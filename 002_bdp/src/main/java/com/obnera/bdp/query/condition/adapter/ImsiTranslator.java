/*
 * Turns a comma list of IMSIs into users on the search, each paired with the MSISDN found through
 * RedisManager. It skips itself when users already exist, so MSISDN input takes priority. If cells
 * were stored earlier, it sets the users and calls the CELL_ID translator again to get the cell
 * comparison now that users exist. Otherwise it only sets the users and returns null.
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
 * 
 * <p>
* Title:      描述IMSI翻译器<br>
 */
public class ImsiTranslator implements ICompareTranslator {
	private static Log log = LogFactory.getLog(ImsiTranslator.class);

	@Override
	public ICompare translate(TaskType taskType, String fieldKey, String fieldValue, Value.TYPE dataType,
			Compare.Logic logic, SearchCondition search) throws Exception {
		
		if (search.getUsers() != null) {
			// 和MSISDN冲突 则以 MSISDN为准
			log.warn("同时包含MSISDN和IMSI以MSISDN为准");
			return null;
		}

		// Only digits and commas pass, so spaces are rejected here and not by the trim below.
		if (!fieldValue.matches("[\\d,]+")) {
			throw new HandleException("IMSI包含非法字符");
		}
		
		String[] valueArr = fieldValue.split(",");
		List<UserIdentity> users = new ArrayList<>();
		for (int i = 0; i < valueArr.length; i++) {
			valueArr[i] = valueArr[i].trim();
			
			// An empty entry such as the middle of "1,,2" also fails this length check.
			if (valueArr[i].length() != 15) {
				throw new HandleException("IMSI输入错误");
			}
		}
		// The loop pairs results by index, so the returned array is expected to line up with
		// valueArr; a null entry means no MSISDN was found.
		String[] msisdnArr = RedisManager.getMappingValueArr(valueArr);
		int nullNum = 0;
		for (int i = 0, len = msisdnArr.length; i < len; i++) {
			String msisdn = msisdnArr[i];
			// IMSIs without an MSISDN are still kept, with a null number, and are flagged as not
			// coming from MSISDN input.
			users.add(new UserIdentity(valueArr[i], msisdn).setSourceMsisdn(false));
			if (msisdn == null) {
				nullNum++;
			}
		}
		 // A failure for every entry is only logged; the search still proceeds with the IMSIs
		 // alone.
		 if (nullNum == valueArr.length) {  // 获取MSISDN全部失败
			 log.warn(fieldValue+"获取MSISDN失败");
		 }
		
		// Cells being set means the cell translator already ran and returned null because no users
		// existed.
		if (search.getCells() != null&&search.getUsers()==null) {
			// 小区查询
			search.setUsers(users);
			ICompareTranslator cellTranslator = taskType.getFieldTranslator("CELL_ID");
			// The users must be set before this call, because the cell translator builds its
			// comparison only when users are present.
			return cellTranslator.translate(taskType, "CELL_ID", null, null, Compare.Logic.equal,search);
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
		int fieldIndex = TableConfigHelper.getCtlColumnIndex(ctlMsg, tabConfig.getImsiColumns());
		return ctlMsg.getFieldTypeByIndex(fieldIndex);
	}

}
