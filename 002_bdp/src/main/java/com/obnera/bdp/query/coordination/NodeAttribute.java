package com.obnera.bdp.query.coordination;

import java.util.HashMap;
import java.util.Map;

/**
 * key=value attributes read from a ZooKeeper node (discardFields, alias, fieldType).
 */
public class NodeAttribute {
	private Map<String, String> attributes = new HashMap<String, String>();

	public void set(String key, String value) {
		attributes.put(key, value);
	}

	public String get(String key) {
		return attributes.get(key);
	}

	@Override
	public String toString() {
		return attributes.toString();
	}
}
