package com.obnera.bdp.config;

/**
 * One business table of the database table map: its code and name (as tableCode.properties
 * holds them).
 */
public class TableMapItem {
	private final String code;
	private final String name;

	public TableMapItem(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
