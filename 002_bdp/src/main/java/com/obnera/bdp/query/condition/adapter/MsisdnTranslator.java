/*
 * Turns a comma list of MSISDNs into users on the search, each paired with the IMSI found through
 * RedisManager. It replaces any users already present, so it wins over IMSI input whichever runs
 * first. When cells were stored earlier and no users existed, it sets the users and calls the
 * CELL_ID translator again to get the cell comparison; otherwise it returns null.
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
* Title:      MSISDN 的field翻译器
 */
public class MsisdnTranslator implements ICompareTranslator {
	private static Log log = LogFactory.getLog(MsisdnTranslator.class);

	@Override
	public ICompare translate(TaskType taskType, String fieldKey, String fieldValue, Value.TYPE dataType,
			Compare.Logic logic, SearchCondition search) throws Exception {
		// Digits and commas only; later checks deal with empty entries and number range.
		if (!fieldValue.matches("[\\d,]+")) {
			throw new HandleException("MSISDN包含非法字符");
		}
		
		String[] valueArr = fieldValue.split(",");
		List<UserIdentity> users = new ArrayList<>();
		
		try {
			for (int i = 0; i < valueArr.length; i++) {
				valueArr[i] = valueArr[i].trim();
				
				// Unlike the migration variant, an empty entry such as in "1,,2" is not skipped:
				// parseLong throws and the catch below reports it.
				if (Long.parseLong(valueArr[i]) <= 0) {
					throw new HandleException("号码输入错误");
				} 
				
			}
		} catch (Exception e) {
			// Overflowing numbers and the non-positive check above both get this one message.
			throw new HandleException("号码输入错误");
		}
		
		// The loop pairs results by index, so the array is expected to line up with valueArr; a
		// null entry means no IMSI was found.
		String[] imsiArr = RedisManager.getMappingValueArr(valueArr);
		int nullNum = 0;
		for (int i = 0, len = imsiArr.length; i < len; i++) {
			String imsi = imsiArr[i];
			// Numbers without an IMSI are kept with a null IMSI and flagged as coming from MSISDN
			// input.
			users.add(new UserIdentity(imsi, valueArr[i]).setSourceMsisdn(true));
			if (imsi == null) {
				nullNum++;
			}
		}
		
		 // If none map, this is only logged and the query still runs on the numbers.
		 if (nullNum == valueArr.length) {  // 获取IMSI全部失败
			 log.warn(fieldValue+"获取IMSI失败");
		 }
		
		 // Users left by an earlier IMSI translation are replaced below, and in that case the cell
		 // translator is not called again.
		 if (search.getCells() != null&&search.getUsers()==null) {
			 // 小区查询
			search.setUsers(users);
			ICompareTranslator cellTranslator = taskType.getFieldTranslator("CELL_ID");
			// The users are set first because the cell translator builds its comparison only when
			// users are present.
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
		// The type comes from the configured MSISDN columns as found in this control message.
		int fieldIndex = TableConfigHelper.getCtlColumnIndex(ctlMsg, tabConfig.getMsisdnColumns());
		return ctlMsg.getFieldTypeByIndex(fieldIndex);
	}

}
