/*
 * Wraps a Boolean for the BOOL type, parsing common yes/no words and serializing through HBase
 * Bytes.
 */
package com.obnera.bdp.common.condition;

import org.apache.hadoop.hbase.util.Bytes;

public class ValueBool extends Value<Boolean> {

	private static final long serialVersionUID = 1L;

	public ValueBool() {
	}
	
	public ValueBool(String text) {
		// Null text gives false, but any unrecognized word gives a null payload: after trimming
		// and lowercasing, " Yes" becomes true, "F" false and "maybe" null.
		this.value = false;
		if(text == null) return;
		text = text.trim().toLowerCase();
		if("true".equals(text)) this.value = true;
		else if("t".equals(text)) this.value = true;
		else if("是".equals(text)) this.value = true;
		else if("真".equals(text)) this.value = true;
		else if("yes".equals(text)) this.value = true;
		else if("1".equals(text)) this.value = true;
		else if("否".equals(text)) this.value = false;
		else if("0".equals(text)) this.value = false;
		else if("no".equals(text)) this.value = false;
		else if("false".equals(text)) this.value = false;
		else if("f".equals(text)) this.value = false;
		else this.value = null;
	}
	
	public ValueBool(Boolean flag) {
		super(flag);
	}

	@Override
	public TYPE getType() {
		return Value.TYPE.BOOL;
	}
	
	/**
	 * A null payload counts as false.
	 */
	public boolean isTrue() {
		if(value == null) return false;
		return value;
	}
	
	@Override
	public ValueBool clone() {
		ValueBool v = new ValueBool(value);
		return v;
	}

	@Override
	public byte[] getValueBytes() {
		return Bytes.toBytes(value);
	}

}
