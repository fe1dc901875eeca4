/*
 * Plain holder for an LDAP posix account: login name, numeric user id, primary group id and
 * password.
 */
package com.obnera.bdp.common.user;

/**
 * An LDAP posixAccount: uid, uidNumber, gidNumber (primary group) and password.
 */
public class LUser {
	private String uid;
	private Integer uidNumber;
	/**
	 * The primary group id, the same number as that group's LGroup gidNumber.
	 */
	private Integer gidNumber;
	/**
	 * Stored and returned exactly as set.
	 */
	private String password;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Integer getUidNumber() {
		return uidNumber;
	}

	public void setUidNumber(Integer uidNumber) {
		this.uidNumber = uidNumber;
	}

	public Integer getGidNumber() {
		return gidNumber;
	}

	public void setGidNumber(Integer gidNumber) {
		this.gidNumber = gidNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
