package com.obnera.bdp.common.condition;

/**
 * Large text; storage and bytes are the same as ValueText, only the reported TYPE differs.
 */
public class ValueClob extends ValueText {

	private static final long serialVersionUID = 8L;

	public ValueClob(String text) {
		super(text);
	}

	@Override
	public TYPE getType() {
		return Value.TYPE.CLOB;
	}

	@Override
	public ValueClob clone() {
		return new ValueClob(value);
	}

}
