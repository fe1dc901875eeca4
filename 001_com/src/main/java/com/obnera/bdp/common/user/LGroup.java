/*
 * Plain holder for an LDAP posix group's name, numeric group id and member uid numbers.
 */
package com.obnera.bdp.common.user;

import java.util.Set;

/**
 * An LDAP posixGroup: cn, gidNumber and the uidNumbers of its members.
 */
public class LGroup {
	private String cn;
	private Integer gidNumber;
	private Set<Integer> members;

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public Integer getGidNumber() {
		return gidNumber;
	}

	public void setGidNumber(Integer gidNumber) {
		this.gidNumber = gidNumber;
	}

	public void setMembers(Set<Integer> members) {
		this.members = members;
	}

	@Override
	public String toString() {
		// Prints as cn[gid], adding the member set only when one was set, e.g. "dev[500] [1001,
		// 1002]".
		return cn + "[" + gidNumber + "]" + (members == null ? "" : " " + members);
	}
}
