/*
 * Same string handling as ValueText but tagged RESOURCE; clone is overridden so the copy keeps
 * that tag.
 */
package com.obnera.bdp.common.condition;

public class ValueResource extends ValueText {

	private static final long serialVersionUID = 5L;

	public ValueResource() {
	}

	public ValueResource(String text) {
		super(text);
	}
	
	@Override
	public TYPE getType() {
		return Value.TYPE.RESOURCE;
	}
	
	@Override
	public ValueResource clone() {
		return new ValueResource(value);
	}

}
