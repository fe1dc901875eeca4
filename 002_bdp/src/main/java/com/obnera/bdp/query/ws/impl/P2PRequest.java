package com.obnera.bdp.query.ws.impl;

/**
 * 点对点服务请求
 *
 */
public class P2PRequest {
	private String queryId;			//查询id
	private String spNumber;		//SP号码
	private String userNumber;		//用户号码
	private String firm;			//厂商
	private String startTime;		//开始时间
	private String endTime;			//结束时间
	private int pageLimit;			//每页记录数
	private int pageNum;			//页码
	private String[] tabArr;		//查询表

	public String getQueryId() {
		return queryId;
	}
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}
	public String getSpNumber() {
		return spNumber;
	}
	public void setSpNumber(String spNumber) {
		this.spNumber = spNumber;
	}
	public String getUserNumber() {
		return userNumber;
	}
	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}
	public String getFirm() {
		return firm;
	}
	public void setFirm(String firm) {
		this.firm = firm;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public int getPageLimit() {
		return pageLimit;
	}
	public void setPageLimit(int pageLimit) {
		this.pageLimit = pageLimit;
	}
	public int getPageNum() {
		return pageNum;
	}
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}
	public String[] getTabArr() {
		return tabArr;
	}
	public void setTabArr(String[] tabArr) {
		this.tabArr = tabArr;
	}
}
