/*
 * Wraps a Long for the NUMBER type and serializes it as HBase's 8-byte big-endian long.
 */
package com.obnera.bdp.common.condition;

import org.apache.hadoop.hbase.util.Bytes;

public class ValueNumber extends Value<Long> {

	private static final long serialVersionUID = 4L;

	public ValueNumber() {
	}
	
	public ValueNumber(Long number) {
		super(number);
	}
	
	public ValueNumber(long number) {
		super(number);
	}
	
	/**
	 * Null text leaves the payload null; other text must be a decimal integer within long range,
	 * or NumberFormatException is thrown.
	 */
	public ValueNumber(String text) {
		if(text == null) return;
		this.value = new Long(text);
	}

	@Override
	public TYPE getType() {
		return Value.TYPE.NUMBER;
	}
	
	/**
	 * A null payload reads as 0.
	 */
	public double getDoubleNumber() {
		if(value == null) return 0d;
		return (double) value;
	}

	@Override
	public ValueNumber clone() {
		ValueNumber v = new ValueNumber(value);
		return v;
	}

	@Override
	public byte[] getValueBytes() {
		return Bytes.toBytes(value);
	}

}
