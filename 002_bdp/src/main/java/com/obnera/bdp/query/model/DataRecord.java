package com.obnera.bdp.query.model;

import java.util.Map;

import com.obnera.bdp.common.control.BizDomain;

/**
 * 查询结果的一条记录<br>
 * The record line as stored (record), its row key, table code, control version and domain; the
 * recordMap holds the decoded field values by name and may be null until a generator fills it.
 */
public class DataRecord {
	private BizDomain domain;
	private String tabcode;
	private String version;
	private byte[] record;
	private Map<String, String> recordMap;
	private byte[] rowkey;

	public DataRecord() {
	}

	/**
	 * A record given only by its field values (Spark results).
	 */
	public DataRecord(Map<String, String> recordMap) {
		this.recordMap = recordMap;
	}

	public BizDomain getDomain() {
		return domain;
	}

	public void setDomain(BizDomain domain) {
		this.domain = domain;
	}

	public String getTabcode() {
		return tabcode;
	}

	public void setTabcode(String tabcode) {
		this.tabcode = tabcode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public byte[] getRecord() {
		return record;
	}

	public void setRecord(byte[] record) {
		this.record = record;
	}

	public Map<String, String> getRecordMap() {
		return recordMap;
	}

	public void setRecordMap(Map<String, String> recordMap) {
		this.recordMap = recordMap;
	}

	public byte[] getRowkey() {
		return rowkey;
	}

	public void setRowkey(byte[] rowkey) {
		this.rowkey = rowkey;
	}
}
