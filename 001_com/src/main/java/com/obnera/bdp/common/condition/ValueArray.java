/*
 * Holds an Array payload tagged with whatever TYPE the caller supplies, and has no byte form.
 */
package com.obnera.bdp.common.condition;

public class ValueArray<T> extends Value<Array<T>> {

	private static final long serialVersionUID = -4960998689920162596L;
	
	private Value.TYPE type;
	
	public ValueArray(Value.TYPE type) {
		this.type = type;
	}
	public ValueArray(Value.TYPE type, Array<T> array) {
		super(array);
		this.type = type;
	}
	
	@Override
	public Value.TYPE getType() {
		return type;
	}

	/**
	 * The copy shares the same Array instance, so changes to the array show through both.
	 */
	@Override
	public Value<Array<T>> clone() {
		return new ValueArray<T>(type, value);
	}

	@Override
	public byte[] getValueBytes() {
		throw new RuntimeException("不支持Array类型转bytes");
	}

}
