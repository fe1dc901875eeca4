/*
 * Pairs a search condition with the call parameters, the raw request command data and the planned
 * table query groups, parallelism and item range, so search code can pass one object around.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.query.call.CallParam;
import com.obnera.bdp.query.model.ItemRange;
import com.obnera.bdp.query.model.TabQueryGroup;

import java.util.List;
import java.util.Map;

public class SearchConditionWrapper {

	private SearchCondition searchCondition;
	private CallParam param;
	private Map<String, Object> reqCmdData;
	
	private List<TabQueryGroup> tabQueryGroups;
	private int parallel;
	private ItemRange itemRange;
	
	/**
	 * Reads the limit live from the call parameters, so param must be set before any record is
	 * counted; RecordHandler compares each new progress count against this value.
	 */
	public int getLimit(){return param.getLimit();}
	
	public SearchCondition getSearchCondition() {
		return searchCondition;
	}

	public void setSearchCondition(SearchCondition searchCondition) {
		this.searchCondition = searchCondition;
	}

	public CallParam getParam() {
		return param;
	}

	public void setParam(CallParam param) {
		this.param = param;
	}

	public Map<String, Object> getReqCmdData() {
		return reqCmdData;
	}
	public void setReqCmdData(Map<String, Object> reqCmdData) {
		this.reqCmdData = reqCmdData;
	}
	public List<TabQueryGroup> getTabQueryGroups() {
		return tabQueryGroups;
	}
	public void setTabQueryGroups(List<TabQueryGroup> tabQueryGroups) {
		this.tabQueryGroups = tabQueryGroups;
	}
	public int getParallel() {
		return parallel;
	}
	public void setParallel(int parallel) {
		this.parallel = parallel;
	}

	public ItemRange getItemRange() {
		return itemRange;
	}

	public void setItemRange(ItemRange itemRange) {
		this.itemRange = itemRange;
	}
}
