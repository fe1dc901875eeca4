/*
 * TabletConfig bean that carries only a query interval, null until set.
 */
package com.obnera.bdp.common.config;

public class SparkTableConfig implements TabletConfig {

	/**
	 * 查询时间间隔
	 */
	private Long queryPeriod;

	public Long getQueryPeriod() {
		return queryPeriod;
	}

	public void setQueryPeriod(Long queryPeriod) {
		this.queryPeriod = queryPeriod;
	}
	
}
