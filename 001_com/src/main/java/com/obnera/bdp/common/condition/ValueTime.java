package com.obnera.bdp.common.condition;

/**
 * A time kept as its text; storage and bytes are the same as ValueText.
 */
public class ValueTime extends ValueText {

	private static final long serialVersionUID = 7L;

	public ValueTime(String text) {
		super(text);
	}

	@Override
	public TYPE getType() {
		return Value.TYPE.TIME;
	}

	@Override
	public ValueTime clone() {
		return new ValueTime(value);
	}

}
