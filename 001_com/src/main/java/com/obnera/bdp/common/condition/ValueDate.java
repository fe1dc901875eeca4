/*
 * Wraps a java.util.Date for the DATE type; it has no byte form.
 */
package com.obnera.bdp.common.condition;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ValueDate extends Value<Date> {

	private static final long serialVersionUID = 2L;

	public ValueDate() {
	}
	
	public static final DateFormat dateformat = new SimpleDateFormat();
	
	public ValueDate(Date date) {
		super(date);
	}
	
	/**
	 * Text must be a decimal count of milliseconds since the epoch, so "0" gives the epoch itself;
	 * null or non-numeric text throws NumberFormatException.
	 */
	public ValueDate(String text) {
		value = new Date(Long.parseLong(text));
	}

	@Override
	public TYPE getType() {
		return Value.TYPE.DATE;
	}

	@Override
	public ValueDate clone() {
		ValueDate v = new ValueDate(value);
		return v;
	}
	
	@Override
	public byte[] getValueBytes() {
		throw new RuntimeException("不支持Date类型转bytes");
	}

	public static void main(String[] args) {
		System.out.println(new ValueDate(new Date()).value);
	}
	
}
