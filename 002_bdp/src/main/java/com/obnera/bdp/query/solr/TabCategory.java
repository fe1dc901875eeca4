/*
 * Mutable holder pairing a table's NodeAttribute with the NodeAttribute of each of its fields.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.query.coordination.NodeAttribute;

import java.util.Map;

public class TabCategory {
	private NodeAttribute tabAtt;
	/**
	 * Keyed by Field; the map is stored by reference, not copied.
	 */
	private Map<Field, NodeAttribute> fields;
	
	public NodeAttribute getTabAtt() {
		return tabAtt;
	}
	public void setTabAtt(NodeAttribute tabAtt) {
		this.tabAtt = tabAtt;
	}
	public Map<Field, NodeAttribute> getFields() {
		return fields;
	}
	public void setFields(Map<Field, NodeAttribute> fields) {
		this.fields = fields;
	}

}
