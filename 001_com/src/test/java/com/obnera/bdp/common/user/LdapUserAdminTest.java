/*
 * Runs one user through creation, a password change, primary and secondary group changes, and
 * deletion on a live LDAP server, checking what searchAllUser and searchAllGroup return after each
 * step. The finally block deletes the user and both groups and ignores errors, so a run that fails
 * halfway leaves nothing that would block the next run's adds.
 */
package com.obnera.bdp.common.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.Test;

/**
 * Against the slapd of stubs/ldap.sh (ldap.url, ldap.password): a user's whole life through
 * LdapUserAdmin, its new password checked by binding as the user.
 */
public class LdapUserAdminTest {

	/**
	 * System properties can override the URL and password to target another server.
	 */
	static final String URL = System.getProperty("ldap.url", "ldap://127.0.0.1:3890/");
	static final String ADMIN = "cn=Manager,dc=example,dc=com";
	static final String PW = System.getProperty("ldap.password", "secret");

	@Test
	public void userLife() throws Exception {
		LdapUserAdmin admin = new LdapUserAdmin(URL, ADMIN, PW);
		LUser user = new LUser();
		user.setUid("bdptest");
		user.setUidNumber(20001);
		user.setGidNumber(20001);
		user.setPassword("first");
		try {
			admin.addGroup(group("bdptest1", 20001));
			admin.addGroup(group("bdptest2", 20002));
			admin.addUser(user);

			user.setPassword("second");
			admin.modifyPassword(user);
			// Binding as the user succeeds only if the new password was stored; close releases
			// that connection at once.
			new LdapUserAdmin(URL, "uid=bdptest,ou=People,dc=example,dc=com", "second").close();

			user.setGidNumber(20002);
			admin.modifyPrimaryGroup(user);
			// After this call the group's string gains the second bracketed 20001 that the
			// assertion below expects.
			admin.modifySecondaryGroup(user, Collections.singleton("bdptest1"), null);
			LUser found = null;
			for (LUser u : admin.searchAllUser()) {
				if ("bdptest".equals(u.getUid())) found = u;
			}
			assertEquals(Integer.valueOf(20002), found.getGidNumber());
			assertEquals("bdptest1[20001] [20001]", find(admin, "bdptest1").toString());

			// Naming bdptest1 here also removes the membership, so the group's string loses its
			// second bracket, as checked below.
			admin.deleteUser(user, Collections.singleton("bdptest1"));
			for (LUser u : admin.searchAllUser()) {
				assertFalse("bdptest".equals(u.getUid()));
			}
			assertEquals("bdptest1[20001]", find(admin, "bdptest1").toString());
		} finally {
			try { admin.deleteUser(user, Collections.<String>emptySet()); } catch (Exception ignore) { }
			try { admin.deleteGroup("bdptest1"); } catch (Exception ignore) { }
			try { admin.deleteGroup("bdptest2"); } catch (Exception ignore) { }
			admin.close();
		}
	}

	private static LGroup group(String cn, int gid) {
		LGroup g = new LGroup();
		g.setCn(cn);
		g.setGidNumber(gid);
		return g;
	}

	private static LGroup find(LdapUserAdmin admin, String cn) throws Exception {
		for (LGroup g : admin.searchAllGroup()) {
			if (cn.equals(g.getCn())) return g;
		}
		return null;
	}
}
