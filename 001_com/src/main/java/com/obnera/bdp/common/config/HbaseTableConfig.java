/*
 * Mutable bean of settings for an HBase table, exposed through TabletConfig. It holds the name
 * prefix, business domain, table period, retention as a day count or a begin date, a charset, a
 * granularity and the timeOriginal flag. The boxed fields stay null until set.
 */
package com.obnera.bdp.common.config;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.TimePeriod;

public class HbaseTableConfig implements TabletConfig {

	private String namePrefix;
	
	private BizDomain bizDomain;
	
	private TimePeriod tablePeriod;
	
	/**
	 * Boxed, so null means no day count was configured, which differs from zero.
	 */
	private Integer savedDays;
    
	private String savedBegindate;
	
	/**
	 * 编码协议名
	 */
	private String charset;
	
	private Long granularity;
	
	/**
	 * 默认false, 表创建、记录的列时间是否为标准时间戳
	 */
	private boolean timeOriginal;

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

	public Long getGranularity() {
		return granularity;
	}

	public void setGranularity(Long granularity) {
		this.granularity = granularity;
	}

	public boolean isTimeOriginal() {
		return timeOriginal;
	}

	public void setTimeOriginal(boolean timeOriginal) {
		this.timeOriginal = timeOriginal;
	}
}
