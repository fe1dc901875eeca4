package com.obnera.bdp.common.sentry;

import java.util.List;

/**
 * A role of the sentry policy with its privileges; held in sets, so equal by name.
 */
public class SRole {
	private final String name;
	private List<SPrivilege> privileges;

	public SRole(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<SPrivilege> getPrivileges() {
		return privileges;
	}

	public void setPrivileges(List<SPrivilege> privileges) {
		this.privileges = privileges;
	}

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SRole))
			return false;
		SRole other = (SRole) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}
}
