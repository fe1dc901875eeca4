package com.obnera.bdp.common.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

import com.obnera.bdp.common.coordination.DistributedReadWriteLock;

/**
 * ZooKeeper in-process on 127.0.0.1; the default file system is this machine's (the files land in
 * /user/hive/sentry/ and /user/$USER/sentry/, owned by group hive). The provider file is replaced
 * only once a reader of the lock lets go.
 */
public class SentryPolicyBuilderTest {

	@Test
	public void replacesProviderFileUnderWriteLock() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		String quorum = "127.0.0.1:" + factory.getLocalPort();
		File ini = new File(SentryPolicyBuilder.SENTRY_RESOURCE_DIR, SentryPolicyBuilder.SENTRY_GLOBAL_RESOURCE);
		ini.delete();
		DistributedReadWriteLock reader = new DistributedReadWriteLock(quorum, SentryPolicyBuilder.SENTRY_RESOURCE_LOCK_ZK_PATH);
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			SRole role = new SRole("analyst_role");
			role.setPrivileges(new ArrayList<>(Collections.singletonList(new SPrivilege())));
			SentryPolicy policy = new SentryPolicy();
			policy.setGroupRoles(new HashMap<SGroup, List<SRole>>());
			policy.getGroupRoles().put(new SGroup("analyst"), new ArrayList<>(Collections.singletonList(role)));
			policy.setRoles(new HashSet<SRole>(Collections.singleton(role)));
			final SentryPolicyBuilder builder = new SentryPolicyBuilder(quorum);

			reader.readLock().lock();
			Future<?> update = exec.submit(() -> { builder.updatePolicyFile(policy); return null; });
			Thread.sleep(1500);
			assertFalse(ini.exists());
			reader.readLock().unlock();
			update.get(30, TimeUnit.SECONDS);

			List<String> lines = Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8);
			assertEquals("[groups]", lines.get(1));
			assertTrue(lines.contains("analyst = analyst_role"));
			assertTrue(lines.contains("admin = admin_role"));
			assertTrue(lines.contains("[roles]"));
			assertTrue(lines.contains("analyst_role = server=server1"));
			assertTrue(lines.contains("admin_role = server=server1"));
		} finally {
			exec.shutdownNow();
			reader.destroy();
			factory.shutdown();
			ini.delete();
		}
	}
}
