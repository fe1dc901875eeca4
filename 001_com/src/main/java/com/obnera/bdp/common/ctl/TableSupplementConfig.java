/*
 * Bean holding the supplement settings for SMS tables, which the supplement-config overload of
 * IRowKeyGenerator uses to emit one or more row keys per record.
 */
package com.obnera.bdp.common.ctl;

/**
 * 短信表构建RowKey的补充配置
 */
public class TableSupplementConfig {

	/**
	 * 号码字段的位置
	 */
	private short[] smPhoneNumberList;
	/**
	 * 主号码前缀，空为没有主号码
	 */
	private String smPhonePattern;
	/**
	 * 写入RowKey的方案号
	 */
	private int smTableScheme;
	/**
	 * 两个号码是否各出一个RowKey：true、false、auto
	 */
	private String smDoubleRecord;

	public short[] getSmPhoneNumberList() {
		// Returns the stored array itself, so a caller that changes its elements changes this
		// config.
		return smPhoneNumberList;
	}

	public void setSmPhoneNumberList(short[] smPhoneNumberList) {
		this.smPhoneNumberList = smPhoneNumberList;
	}

	public String getSmPhonePattern() {
		return smPhonePattern;
	}

	public void setSmPhonePattern(String smPhonePattern) {
		this.smPhonePattern = smPhonePattern;
	}

	public int getSmTableScheme() {
		return smTableScheme;
	}

	public void setSmTableScheme(int smTableScheme) {
		this.smTableScheme = smTableScheme;
	}

	public String getSmDoubleRecord() {
		return smDoubleRecord;
	}

	public void setSmDoubleRecord(String smDoubleRecord) {
		// Kept as text; nothing here checks that it is true, false or auto.
		this.smDoubleRecord = smDoubleRecord;
	}
}
