/*
 * Mutable TabletConfig bean for an Impala table, with database name, partition and query periods
 * and retention settings; the boxed fields are null until set.
 */
package com.obnera.bdp.common.config;

public class ImpalaTableConfig implements TabletConfig {

	private String databaseName;
	
	/**
	 * 分区粒度
	 */
	private Long partitionPeriod;
	
	/**
	 * Retention can be given as a day count or as a begin date; both fields are independent and
	 * may both be null.
	 */
	private Integer savedDays;
    
	private String savedBegindate;
	
	/**
	 * 查询时间间隔
	 */
	private Long queryPeriod;


	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public Long getPartitionPeriod() {
		return partitionPeriod;
	}

	public void setPartitionPeriod(Long partitionPeriod) {
		this.partitionPeriod = partitionPeriod;
	}

	public Integer getSavedDays() {
		return savedDays;
	}

	public void setSavedDays(Integer savedDays) {
		this.savedDays = savedDays;
	}

	public String getSavedBegindate() {
		return savedBegindate;
	}

	public void setSavedBegindate(String savedBegindate) {
		this.savedBegindate = savedBegindate;
	}

	public Long getQueryPeriod() {
		return queryPeriod;
	}

	public void setQueryPeriod(Long queryPeriod) {
		this.queryPeriod = queryPeriod;
	}
	
}
