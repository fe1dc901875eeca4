/*
 * Renders a SentryPolicy into a Sentry provider ini file on HDFS and swaps it into
 * /user/hive/sentry/. updatePolicyFile first adds an admin group mapped to admin_role. Then,
 * holding a ZooKeeper-based distributed write lock, it builds the file in a per-user temp
 * directory through buildPolicyFile, sets its owner, deletes the live file and renames the temp
 * file over it. The lock is static and created by the first constructor call, so a builder must be
 * constructed before any update, and the quorum passed to later constructors is ignored.
 */
package com.obnera.bdp.common.sentry;

import com.obnera.bdp.common.coordination.DistributedReadWriteLock;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * SentryPolicyBuilder
 */
public class SentryPolicyBuilder {

    private static final Log log = LogFactory.getLog(SentryPolicyBuilder.class);

    public static final String SENTRY_RESOURCE_LOCK_ZK_PATH = "/sentry-provider-file-lock";

    public static final String SENTRY_RESOURCE_DIR = "/user/hive/sentry/";

    public static final String SENTRY_GLOBAL_RESOURCE = "sentry-provider.ini";

    public static final String SENTRY_USER_SECTION = "[users]";

    public static final String SENTRY_DB_SECTION = "[databases]";

    public static final String SENTRY_GROUP_SECTION = "[groups]";

    public static final String SENTRY_ROLE_SECTION = "[roles]";

    /**
     * Set once at class load from the user.name system property, or "brd" when that is empty;
     * reassigning it later changes the owner set on the file but not tmpDir.
     */
    public static String USER;

    private static final int bufferSize = 64 * 1024;

    private static final short replication = 3;

    private static final long blockSize = 128 * 1024 * 1024;

    private static final String adminGroup = "admin";//管理员组

    /**
     * Per-user staging directory, for example /user/etl/sentry/ when user.name is etl; the ini is
     * built there and then renamed into place.
     */
    private static final String tmpDir;

    static {
        try {
            String user = System.getProperty("user.name");
            if (user != null && !"".equals(user)) {
                USER = user;
                log.info("*********USER:" + USER);
            } else {
                USER = "brd";
                log.info("*********USER(default):" + USER);
            }
            tmpDir = "/user/" + USER + "/sentry/";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private static DistributedReadWriteLock readWriteLock;
    private static DistributedReadWriteLock.WriteLock writeLock;

    /**
     * Double-checked creation of the static lock: the outer null check skips synchronisation once
     * it exists, and the inner one stops two threads from both creating it.
     */
    public SentryPolicyBuilder(String zkQuorum) {
        if (readWriteLock == null) {
            synchronized (SentryPolicyBuilder.class) {
                if (readWriteLock == null) {
                    readWriteLock = new DistributedReadWriteLock(zkQuorum, SENTRY_RESOURCE_LOCK_ZK_PATH);
                    writeLock = readWriteLock.writeLock();
                }
            }
        }
    }

    /**
     * 根据sentry-policy更新sentry-provider.ini
     * @param sentryPolicy
     * @throws Exception
     */
    public void updatePolicyFile(SentryPolicy sentryPolicy) throws Exception {
        //为管理员角色添加权限
        SRole role_ad = new SRole("admin_role");

        // The admin role gets a single default-constructed privilege, so its line in [roles] comes
        // from SPrivilege's default server, uri, database, table and action values.
        List<SPrivilege> privileges_ad = new ArrayList<>();
        SPrivilege privilege_ad = new SPrivilege();
        privileges_ad.add(privilege_ad);

        role_ad.setPrivileges(privileges_ad);

        //管理员组-admin
        SGroup group_ad = new SGroup(adminGroup);
        //管理员角色
        List<SRole> roles_ad = new ArrayList<>();
        roles_ad.add(role_ad);

        // Mutates the caller's policy, so the admin group and role appear in every generated file
        // even when the caller left them out.
        sentryPolicy.getGroupRoles().put(group_ad, roles_ad);
        sentryPolicy.getRoles().add(role_ad);

        //获取HDFS文件系统
        Configuration conf = new Configuration();
        // With umask 006, new files get 660 (rw-rw----) and new directories 771 instead of the 666
        // and 777 defaults, so other users get no read or write access.
        conf.set("fs.permissions.umask-mode", "006");
        FileSystem fs = FileSystem.get(conf);
        // The temp file is shared by every update of this user, so it is written under the lock too.
        writeLock.lock(3L, TimeUnit.MINUTES);
        // The lock is taken before the try, so the unlock in finally runs only after the lock was
        // actually acquired.
        try {
            //生成sentry-provider.ini文件
            this.buildPolicyFile(fs, sentryPolicy, tmpDir);
            Path sentryPath = new Path(SENTRY_RESOURCE_DIR);
            if (!fs.exists(sentryPath)) {
                fs.mkdirs(sentryPath);
            }
            //拷贝到sentry目录
            Path tmpIni = new Path(tmpDir, SENTRY_GLOBAL_RESOURCE);
            //修改tmpIni文件属主
            fs.setOwner(tmpIni, USER, "hive");

            Path sentryIni = new Path(SENTRY_RESOURCE_DIR, SENTRY_GLOBAL_RESOURCE);
            // HDFS rename returns false rather than overwriting an existing target, so the live
            // file is deleted first; a false result from delete, as on the first publish when no
            // file exists yet, is only logged.
            boolean delB = fs.delete(sentryIni, true);
            log.debug("删除" + sentryIni + " " + delB);
            boolean mvB = fs.rename(tmpIni, sentryIni);
            log.debug("更新" + sentryIni + " " + mvB);
            // A failed rename leaves no live file, because it was already deleted; the failure
            // reaches the caller as an IOException.
            if (!mvB) {
                throw new IOException("更新" + sentryIni + "失败");
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 构建sentry-provider.ini文件
     * @param fs
     * @throws Exception
     */
    private void buildPolicyFile(FileSystem fs, SentryPolicy sentryPolicy, String tmpDir) throws Exception {
        PrintWriter pw = null;
        try {
            //临时文件目录
            Path tmpPath = new Path(tmpDir);
            if (!fs.exists(tmpPath)) {
                fs.mkdirs(tmpPath);
            }
            //文件输出流
            Path tmpIni = new Path(tmpDir, SENTRY_GLOBAL_RESOURCE);
            // Overwrite is true, so a temp file left by an earlier run is replaced; replication 3
            // and 128 MiB blocks are passed explicitly.
            FSDataOutputStream out = fs.create(tmpIni, true, bufferSize, replication, blockSize);
            pw = new PrintWriter(new OutputStreamWriter(out));
            //设置groups
            pw.println();
            pw.println(SENTRY_GROUP_SECTION);
            Map<SGroup, List<SRole>> groupRoles = sentryPolicy.getGroupRoles();
            for(Map.Entry<SGroup, List<SRole>> entry : groupRoles.entrySet()) {
                SGroup group = entry.getKey();
                List<SRole> roles = entry.getValue();
                pw.print(group.getName());
                pw.print(" = ");
                // Roles are joined by commas with no trailing one; an empty role list leaves
                // "group = " with nothing after it.
                for (int i=0; i<roles.size(); i++) {
                    SRole role = roles.get(i);
                    pw.print(role.getName());
                    if (i < roles.size()-1) {
                        pw.print(",");
                    }
                }
                pw.println();
            }
            //设置roles
            pw.println();
            pw.println(SENTRY_ROLE_SECTION);
            Set<SRole> roles = sentryPolicy.getRoles();
            for (SRole role : roles) {
                pw.print(role.getName());
                pw.print(" = ");
                List<SPrivilege> privileges = role.getPrivileges();
                for (int i=0 ; i<privileges.size(); i++) {
                    SPrivilege privilege = privileges.get(i);
                    // Each privilege becomes a "->"-joined chain, for example
                    // server=server1->db=sales->table=orders->action=select, and the chains of one
                    // role are separated by ", ". Server, database and table are lowercased; the
                    // uri is written as given.
                    pw.print(SentryScope.SERVER.name);
                    pw.print("=");
                    pw.print(privilege.getServer().toLowerCase());
                    // A uri excludes db and table: when getUri is non-null, the database and table
                    // are not written even if they are set.
                    if (privilege.getUri() != null) {
                        pw.print("->");
                        pw.print(SentryScope.URI.name);
                        pw.print("=");
                        pw.print(privilege.getUri());
                    } else {
                        if (privilege.getDatabase() != null) {
                            pw.print("->");
                            pw.print(SentryScope.DB.name);
                            pw.print("=");
                            pw.print(privilege.getDatabase().toLowerCase());
                        }
                        if (privilege.getTable() != null) {
                            pw.print("->");
                            pw.print(SentryScope.TABLE.name);
                            pw.print("=");
                            pw.print(privilege.getTable().toLowerCase());
                        }
                    }
                    if (privilege.getAction() != null) {
                        pw.print("->");
                        pw.print(SentryScope.ACTION.name);
                        pw.print("=");
                        pw.print(privilege.getAction().name);
                    }
                    if (i<privileges.size()-1) {
                        pw.print(", ");
                    }
                }
                pw.println();
            }
        } finally {
            // Closing flushes the buffered writer into the HDFS stream. An exception from the try
            // still propagates after this, so the error check below runs only when writing
            // finished without throwing.
            if (pw != null) {
                pw.close();
            }
        }
        // PrintWriter keeps write and close errors to itself; a file not fully written is not published.
        if (pw.checkError()) {
            throw new IOException("写入" + new Path(tmpDir, SENTRY_GLOBAL_RESOURCE) + "失败");
        }
    }

}
