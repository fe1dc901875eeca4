/*
 * Wraps a String for the TEXT type, which HBase Bytes serializes as UTF-8.
 */
package com.obnera.bdp.common.condition;

import org.apache.hadoop.hbase.util.Bytes;

public class ValueText extends Value<String> {

	private static final long serialVersionUID = 6L;

	public ValueText() {
	}

	public ValueText(String text) {
		super(text);
	}

	@Override
	public TYPE getType() {
		return Value.TYPE.TEXT;
	}
	
	/**
	 * Appends in place, changing this object's payload rather than returning a new Value.
	 */
	public void contact(String text) {
		value = value + text;
	}

	@Override
	public ValueText clone() {
		ValueText v = new ValueText(value);
		return v;
	}
	
	@Override
	public byte[] getValueBytes() {
		return Bytes.toBytes(value);
	}

}
