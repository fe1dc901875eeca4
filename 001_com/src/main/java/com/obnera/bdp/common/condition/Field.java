package com.obnera.bdp.common.condition;

/**
 * The left side of a Compare: a field known by name. Equality and hashing use only the name, and
 * toString gives the name.
 */
public class Field {

	private String name;

	public Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public Field clone() {
		return new Field(name);
	}

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Field))
			return false;
		Field other = (Field) obj;
		if (name == null)
			return other.name == null;
		return name.equals(other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
