package com.obnera.bdp.common.sentry;

/**
 * A user of the sentry policy, a map key: equal by name.
 */
public class SUser {
	private final String name;

	public SUser(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SUser))
			return false;
		SUser other = (SUser) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}
}
