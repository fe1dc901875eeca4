package com.obnera.bdp.common.sentry;

/**
 * A group of the sentry policy, a map key: equal by name.
 */
public class SGroup {
	private final String name;

	public SGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SGroup))
			return false;
		SGroup other = (SGroup) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}
}
