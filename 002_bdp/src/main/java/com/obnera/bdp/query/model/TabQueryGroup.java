/*
 * Bean that ties one business domain to the control messages of its tables, their shared query
 * condition and their config group. getTabString renders the table codes for display.
 */
package com.obnera.bdp.query.model;

import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.config.TableConfigGroup;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.CtlMsg;

import java.util.List;

/**
 * 按数据域维护相关数据表<br>
 * 同一数据域下的数据表共享同一组控制消息与查询条件<br>
 */
public class TabQueryGroup {

	private BizDomain tabDomain;
	private List<CtlMsg> tabGroupMsg;
	private ICompare tabGroupQuery;
	private TableConfigGroup configGroup;

	public BizDomain getTabDomain() {
		return tabDomain;
	}

	public void setTabDomain(BizDomain tabDomain) {
		this.tabDomain = tabDomain;
	}

	public List<CtlMsg> getTabGroupMsg() {
		return tabGroupMsg;
	}

	public void setTabGroupMsg(List<CtlMsg> tabGroupMsg) {
		this.tabGroupMsg = tabGroupMsg;
	}

	public ICompare getTabGroupQuery() {
		return tabGroupQuery;
	}

	public void setTabGroupQuery(ICompare tabGroupQuery) {
		this.tabGroupQuery = tabGroupQuery;
	}

	public TableConfigGroup getConfigGroup() {
		return configGroup;
	}

	public void setConfigGroup(TableConfigGroup configGroup) {
		this.configGroup = configGroup;
	}

	public String getTabString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// tabGroupMsg starts as null, so setTabGroupMsg must be called before this method.
		for (CtlMsg ctlMsg : tabGroupMsg) {
			sb.append(ctlMsg.tableCode).append(",");
		}
		// Drops the trailing comma: codes a and b give [a,b], and an empty list gives [].
		if (!tabGroupMsg.isEmpty()) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		return sb.toString();
	}
}
