/*
 * Plain mutable bean for one HBase table's row key rule, with no checks between its settings. Each
 * value is stored and returned as set, so the rule is only as consistent as whoever fills it in.
 */
package com.obnera.bdp.config;

/**
 * HBase表的行键规则：时间颗粒度(分钟，0为不分时间)、散列前缀、查询字段、随机后缀
 */
public class HbaseRowKeyRule {

	private int timeGranularity;
	/**
	 * 取时间值的字段
	 */
	private String dayTableField;
	/**
	 * 参与散列的前几个查询字段
	 */
	private int requiredFiledsNum;
	/**
	 * Set on its own, apart from requiredFiledsNum; nothing here keeps the two in step.
	 */
	private boolean hasHashPart;
	/**
	 * 实体表随机后缀的字节数
	 */
	private byte randomByte;
	/**
	 * The array is stored and returned as given, not copied, so a caller that changes it changes
	 * the rule.
	 */
	private String[] queryFields;
	/**
	 * 表类型，如entity
	 */
	private String tableType;

	public int getTimeGranularity() {
		return timeGranularity;
	}

	public void setTimeGranularity(int timeGranularity) {
		this.timeGranularity = timeGranularity;
	}

	public String getDayTableField() {
		return dayTableField;
	}

	public void setDayTableField(String dayTableField) {
		this.dayTableField = dayTableField;
	}

	public int getRequiredFiledsNum() {
		return requiredFiledsNum;
	}

	public void setRequiredFiledsNum(int requiredFiledsNum) {
		this.requiredFiledsNum = requiredFiledsNum;
	}

	public boolean isHasHashPart() {
		return hasHashPart;
	}

	public void setHasHashPart(boolean hasHashPart) {
		this.hasHashPart = hasHashPart;
	}

	public byte getRandomByte() {
		return randomByte;
	}

	public void setRandomByte(byte randomByte) {
		this.randomByte = randomByte;
	}

	public String[] getQueryFields() {
		return queryFields;
	}

	public void setQueryFields(String[] queryFields) {
		this.queryFields = queryFields;
	}

	public String getTableType() {
		return tableType;
	}

	public void setTableType(String tableType) {
		this.tableType = tableType;
	}
}
