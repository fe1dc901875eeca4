/*
 * Mutable TabletConfig bean for a Solr table. It has the same name prefix, domain, period,
 * retention and charset settings as HbaseTableConfig, but no granularity or timeOriginal flag.
 * Boxed fields stay null until set.
 */
package com.obnera.bdp.common.config;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.TimePeriod;

public class SolrTableConfig implements TabletConfig {

	private String namePrefix;
	
	private BizDomain bizDomain;
	
	private TimePeriod tablePeriod;
	
	/**
	 * Boxed, so an absent day count is null rather than zero.
	 */
	private Integer savedDays;
    
	private String savedBegindate;
	
	/**
	 * 编码协议名
	 */
	private String charset;

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public BizDomain getBizDomain() {
		return bizDomain;
	}

	public void setBizDomain(BizDomain bizDomain) {
		this.bizDomain = bizDomain;
	}

	public TimePeriod getTablePeriod() {
		return tablePeriod;
	}

	public void setTablePeriod(TimePeriod tablePeriod) {
		this.tablePeriod = tablePeriod;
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

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
	
}
