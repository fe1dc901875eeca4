/*
 * Manages POSIX users and groups in an LDAP directory through JNDI: it lists groups and users,
 * adds and removes entries, replaces a user's password or primary group, and adds the user to or
 * removes them from secondary groups. The constructor configures the search controls and opens one
 * DirContext bound as the given DN, which the other methods use directly; close releases it. Group
 * membership is stored as memberUid values holding the user's uidNumber, which is why
 * searchAllGroup parses members as integers and the membership methods write
 * String.valueOf(getUidNumber()). DNs are built as attribute=escaped value plus the group or user
 * base DN.
 */
package com.obnera.bdp.common.user;


import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

/**
 * LdapUserAdmin
 * 用户管理：
 *  用户添加
 *  用户删除
 *  密码设置
 *  主组设置
 *  辅助组设置
 */
public class LdapUserAdmin {

    private static final Log log = LogFactory.getLog(LdapUserAdmin.class);

    public final String POSIX_UIDNUMBER = "uidNumber";
    public final String POSIX_GIDNUMBER = "gidNumber";
    public final String POSIX_GROUP = "posixGroup";
    public final String POSIX_ACCOUNT = "posixAccount";

    private String ldapUrl;
    private boolean useSsl = false;
    private String keystore;
    private String keystorePass;

    /**
     * The group and user base DNs are computed from this value when the object is built.
     */
    private String baseDN = "dc=example,dc=com";
    private String groupBaseDN = "ou=Group," + baseDN;
    private String userBaseDN = "ou=People," + baseDN;

    private String bindUser = "cn=Manager," + baseDN;
    private String bindPassword = "";

    private String groupSearchFilter = "(objectClass=" + POSIX_GROUP  + ")";
    private String userSearchFilter = "(objectClass=" + POSIX_ACCOUNT + ")";

    private String groupMemberAttr = "memberUid";
    private String groupNameAttr = "cn";
    private String userNameAttr = "uid";
    private String userPasswordAttr = "userPassword";

    /**
     * Both searches cover the whole subtree under their base DN and return only the attributes
     * listed in the constructor.
     */
    private final SearchControls GROUP_SEARCH_CONTROLS = new SearchControls();
    private final SearchControls USER_SEARCH_CONTROLS = new SearchControls();

    private DirContext ctx;

    /**
     * The search controls are set up before connecting. The connection is opened eagerly, so a bad
     * URL or bind credential fails here as a RuntimeException rather than at the first call.
     */
    public LdapUserAdmin(String ldapUrl, String bindUser, String bindPassword) {
        GROUP_SEARCH_CONTROLS.setSearchScope(SearchControls.SUBTREE_SCOPE);
        GROUP_SEARCH_CONTROLS.setReturningAttributes(new String[]{
                groupNameAttr,
                POSIX_GIDNUMBER,
                groupMemberAttr
        });

        USER_SEARCH_CONTROLS.setSearchScope(SearchControls.SUBTREE_SCOPE);
        USER_SEARCH_CONTROLS.setReturningAttributes(new String[]{
                POSIX_UIDNUMBER,
                POSIX_GIDNUMBER,
                userNameAttr,
                userPasswordAttr
        });

        this.ldapUrl = ldapUrl;
        this.bindUser = bindUser;
        this.bindPassword = bindPassword;
        try {
            getDirContext();
        } catch (Exception e) {
            throw new RuntimeException("连接ldap失败", e);
        }
    }

    /**
     * Builds the context on first use and caches it: simple bind with bindUser and bindPassword,
     * plus SSL when useSsl is set.
     */
    private DirContext getDirContext() throws NamingException {
        if (ctx == null) {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, ldapUrl);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            if (useSsl) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
                // These are JVM-wide system properties, so they also apply to every other SSL
                // connection in the process.
                System.setProperty("javax.net.ssl.keyStore", keystore);
                System.setProperty("javax.net.ssl.keyStorePassword", keystorePass);
            }
            env.put(Context.SECURITY_PRINCIPAL, bindUser);
            env.put(Context.SECURITY_CREDENTIALS, bindPassword);

            ctx = new InitialDirContext(env);
        }
        return ctx;
    }

    /**
     * 转义DN中的属性值
     */
    private static String escapeDnValue(Object value) {
        // Escapes characters that are special in a DN, so a name like "a,b" becomes "a\,b" and
        // cannot split into another RDN.
        return Rdn.escapeValue(String.valueOf(value));
    }

    public void close() {
        // A failure while closing is logged as a warning and not thrown.
        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns every posixGroup under the group base DN; entries lacking cn or gidNumber are logged
     * and skipped. gidNumber and each memberUid value are parsed as int, so one non-numeric value
     * ends the whole search with a NumberFormatException.
     */
    public List<LGroup> searchAllGroup() throws Exception {
        List<LGroup> groups = new ArrayList<>();
        NamingEnumeration<SearchResult> groupResults = ctx.search(groupBaseDN, groupSearchFilter, new Object[]{}, GROUP_SEARCH_CONTROLS);
        while ( groupResults.hasMoreElements() ) {
            SearchResult groupResult = groupResults.nextElement();
            String dn = groupResult.getNameInNamespace();
            Attribute groupName = groupResult.getAttributes().get(groupNameAttr);
            Attribute groupNumber = groupResult.getAttributes().get(POSIX_GIDNUMBER);
            if (groupName == null || groupNumber == null) {
                log.warn("组缺失属性：" + dn);
                continue;
            }

            Attribute member = groupResult.getAttributes().get(groupMemberAttr);

            LGroup group = new LGroup();
            group.setCn(groupName.get().toString());
            group.setGidNumber(Integer.parseInt(groupNumber.get().toString()));
            // setMembers is not called for a group that has no memberUid attribute.
            if (member != null) {
                Set<Integer> members = new HashSet<>();
                NamingEnumeration<?> memberResults = member.getAll();
                while (memberResults.hasMoreElements()) {
                    Object obj = memberResults.nextElement();
                    members.add(Integer.parseInt(obj.toString()));
                }
                group.setMembers(members);
            }
            groups.add(group);
        }
        return groups;
    }

    /**
     * Returns every posixAccount under the user base DN with uid, uidNumber and gidNumber. Entries
     * missing any of the three are logged and skipped, and a non-numeric number aborts the search
     * with a NumberFormatException.
     */
    public List<LUser> searchAllUser() throws Exception {
        List<LUser> users = new ArrayList<>();
        NamingEnumeration<SearchResult> userResults = ctx.search(userBaseDN, userSearchFilter, new Object[]{}, USER_SEARCH_CONTROLS);
        while ( userResults.hasMoreElements() ) {
            SearchResult userResult = userResults.nextElement();
            String dn = userResult.getNameInNamespace();
            Attribute userName = userResult.getAttributes().get(userNameAttr);
            Attribute userNumber = userResult.getAttributes().get(POSIX_UIDNUMBER);
            Attribute groupNumber = userResult.getAttributes().get(POSIX_GIDNUMBER);
            if (userName == null || userNumber == null || groupNumber == null) {
                log.warn("用户缺失属性：" + dn);
                continue;
            }

            LUser user = new LUser();
            user.setUid(userName.get().toString());
            user.setUidNumber(Integer.parseInt(userNumber.get().toString()));
            user.setGidNumber(Integer.parseInt(groupNumber.get().toString()));
            users.add(user);
        }
        return users;
    }

    /**
     * Creates a posixGroup entry with cn and gidNumber and no members; for cn dev and gid 10000,
     * the DN is cn=dev,ou=Group,dc=example,dc=com.
     */
    public void addGroup(LGroup group) throws Exception {
        if (group.getCn() == null
                || group.getGidNumber() == null) {
            throw new Exception("缺失属性");
        }
        BasicAttributes attrs = new BasicAttributes();
        BasicAttribute objclassSet = new BasicAttribute("objectClass");
        objclassSet.add(POSIX_GROUP);
        attrs.put(objclassSet);
        attrs.put(groupNameAttr, group.getCn());
        attrs.put(POSIX_GIDNUMBER, String.valueOf(group.getGidNumber()));
        ctx.createSubcontext(groupNameAttr + "=" + escapeDnValue(group.getCn()) + "," + groupBaseDN, attrs);
    }

    public void deleteGroup(String groupName) throws Exception {
        ctx.destroySubcontext(groupNameAttr + "=" + escapeDnValue(groupName) + "," + groupBaseDN);
    }

    /**
     * Creates uid=<uid> under the user base DN with objectClass account and posixAccount, cn equal
     * to the uid, and homeDirectory /home/<uid>.
     */
    public void addUser(LUser user) throws Exception {
        if (user.getUid() == null
                || user.getUidNumber() == null
                || user.getGidNumber() == null) {
            throw new Exception("缺失属性");
        }
        BasicAttributes attrs = new BasicAttributes();
        BasicAttribute objclassSet = new BasicAttribute("objectClass");
        objclassSet.add("account");
        objclassSet.add(POSIX_ACCOUNT);
        attrs.put(objclassSet);
        attrs.put(userNameAttr, user.getUid());
        attrs.put(POSIX_UIDNUMBER, String.valueOf(user.getUidNumber()));
        attrs.put(POSIX_GIDNUMBER, String.valueOf(user.getGidNumber()));
        attrs.put("cn", user.getUid());
        attrs.put("homeDirectory", "/home/" + user.getUid());
        String password;
        if (user.getPassword() != null) {
            password = user.getPassword();
        } else {
            // Without a password, a random one is stored: a UUID with its dashes removed, 32 hex
            // characters, which is not returned to the caller.
            password = UUID.randomUUID().toString().replace("-", "");
        }
        attrs.put(userPasswordAttr, getEncodedPassword(password));
        ctx.createSubcontext(userNameAttr + "=" + escapeDnValue(user.getUid()) + "," + userBaseDN, attrs);
    }

    /**
     * Removes the user's uidNumber from each named group's memberUid first, then deletes the user
     * entry; the set must be non-null. Each change is a separate call, so if one group update
     * fails, the earlier removals stay and the user entry is not deleted.
     */
    public void deleteUser(LUser user, Set<String> secondaryGroupDeletes) throws Exception {
        if (user.getUid() == null || user.getUidNumber() == null) {
            throw new Exception("缺失属性");
        }
        for (String groupNameDelete : secondaryGroupDeletes) {
            ModificationItem[] mods = new ModificationItem[1];
            Attribute attr0 = new BasicAttribute(groupMemberAttr, String.valueOf(user.getUidNumber()));
            mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attr0);
            ctx.modifyAttributes(groupNameAttr + "=" + escapeDnValue(groupNameDelete) + "," + groupBaseDN, mods);
        }
        ctx.destroySubcontext(userNameAttr + "=" + escapeDnValue(user.getUid()) + "," + userBaseDN);
    }

    /**
     * Replaces userPassword with a new salted hash of the password carried on user.
     */
    public void modifyPassword(LUser user) throws Exception {
        if (user.getUid() == null || user.getPassword() == null) {
            throw new Exception("缺失属性");
        }
        ModificationItem[] mods = new ModificationItem[1];
        Attribute attr0 = new BasicAttribute(userPasswordAttr, getEncodedPassword(user.getPassword()));
        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr0);
        ctx.modifyAttributes(userNameAttr + "=" + escapeDnValue(user.getUid()) + "," + userBaseDN, mods);
    }

    /**
     * Salted SHA-1 in the {SSHA} form. The digest is taken over the password bytes in the platform
     * default charset followed by 8 random salt bytes. The 20-byte digest plus the salt, 28 bytes
     * in all, is Base64-encoded to 40 characters after the prefix. A fresh salt on each call gives
     * the same password a different stored value each time.
     */
    private String getEncodedPassword(String password) throws Exception {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(password.getBytes());
        md.update(salt);
        byte[] shaBytes = md.digest();
        byte[] hashAndSalt = new byte[shaBytes.length + salt.length];
        System.arraycopy(shaBytes, 0, hashAndSalt, 0, shaBytes.length);
        System.arraycopy(salt, 0, hashAndSalt, shaBytes.length, salt.length);
        return "{SSHA}" + Base64.getEncoder().encodeToString(hashAndSalt);
    }

    /**
     * Replaces gidNumber only; no group's memberUid is changed.
     */
    public void modifyPrimaryGroup(LUser user) throws Exception {
        if (user.getUid() == null || user.getGidNumber() == null) {
            throw new Exception("缺失属性");
        }
        ModificationItem[] mods = new ModificationItem[1];
        Attribute attr0 = new BasicAttribute(POSIX_GIDNUMBER, String.valueOf(user.getGidNumber()));
        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr0);
        ctx.modifyAttributes(userNameAttr + "=" + escapeDnValue(user.getUid()) + "," + userBaseDN, mods);
    }

    /**
     * Adds or removes the user's uidNumber as a memberUid value, with one directory call per
     * group; null or empty sets are skipped. Adds run before deletes, so a group named in both
     * sets ends up without the user. A failing call stops the loop and leaves earlier changes in
     * place.
     */
    public void modifySecondaryGroup(LUser user, Set<String> groupNameAdds, Set<String> groupNameDeletes) throws Exception {
        if (user.getUidNumber() == null) {
            throw new Exception("缺失属性");
        }
        if (groupNameAdds != null && !groupNameAdds.isEmpty()) {
            for (String groupNameAdd : groupNameAdds) {
                ModificationItem[] mods = new ModificationItem[1];
                Attribute attr0 = new BasicAttribute(groupMemberAttr, String.valueOf(user.getUidNumber()));
                mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, attr0);
                ctx.modifyAttributes(groupNameAttr + "=" + escapeDnValue(groupNameAdd) + "," + groupBaseDN, mods);
            }
        }
        if (groupNameDeletes != null && !groupNameDeletes.isEmpty()) {
            for (String groupNameDelete : groupNameDeletes) {
                ModificationItem[] mods = new ModificationItem[1];
                Attribute attr0 = new BasicAttribute(groupMemberAttr, String.valueOf(user.getUidNumber()));
                mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attr0);
                ctx.modifyAttributes(groupNameAttr + "=" + escapeDnValue(groupNameDelete) + "," + groupBaseDN, mods);
            }
        }
    }

    /**
     * Connects with the URL and bind password from args, prints every group found, and closes the
     * connection in finally even when the search fails.
     */
    public static void main(String[] args) throws Exception {
        // args: ldapUrl bindPassword (default: the slapd of stubs/ldap.sh on this machine)
        String ldapUrl = args.length > 0 ? args[0] : "ldap://127.0.0.1:3890/";
        String bindUser = "cn=Manager,dc=example,dc=com";
        String bindPassword = args.length > 1 ? args[1] : "secret";

        LdapUserAdmin admin = new LdapUserAdmin(ldapUrl, bindUser, bindPassword);
        try {
            LGroup group = new LGroup();
            group.setCn("testGroup");
            group.setGidNumber(10000);

            LUser user = new LUser();
            user.setUid("testUser");
            user.setUidNumber(10000);
            user.setGidNumber(10000);
            user.setPassword("12345");

            Set<String> groupNameAdds = new HashSet<>();
            groupNameAdds.add("hagrp");

            Set<String> groupNameDeletes = new HashSet<>();
            groupNameDeletes.add("hagrp");

            System.out.println("###########");
            for (LGroup lg : admin.searchAllGroup()) {
                System.out.println(lg);
            }

        } finally {
            admin.close();
        }
    }

}
