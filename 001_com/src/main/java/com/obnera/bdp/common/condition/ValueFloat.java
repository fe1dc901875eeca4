/*
 * Wraps a Double for the FLOAT type, computed under strictfp.
 */
package com.obnera.bdp.common.condition;

import org.apache.hadoop.hbase.util.Bytes;

public strictfp class ValueFloat extends Value<Double> {

	private static final long serialVersionUID = 3L;

	public ValueFloat() {
	}
	
	public ValueFloat(Double number) {
		super(number);
	}
	public ValueFloat(long number) {
		super((double)number);
	}
	/**
	 * Null text leaves the payload null; non-numeric text throws NumberFormatException.
	 */
	public ValueFloat(String text) {
		if(text == null) return;
		this.value = new Double(text);
	}

	@Override
	public TYPE getType() {
		return Value.TYPE.FLOAT;
	}

	@Override
	public ValueFloat clone() {
		ValueFloat v = new ValueFloat(value);
		return v;
	}

	/**
	 * Bytes.toBytes(double) yields the 8-byte IEEE 754 form.
	 */
	@Override
	public byte[] getValueBytes() {
		return Bytes.toBytes(value);
	}

}
