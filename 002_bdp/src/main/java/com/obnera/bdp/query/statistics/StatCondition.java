package com.obnera.bdp.query.statistics;

/**
 * 统计条件<br>
 * The statxml of a STAT request, kept for the statistics service.
 */
public class StatCondition {
	private String xml;

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}
}
