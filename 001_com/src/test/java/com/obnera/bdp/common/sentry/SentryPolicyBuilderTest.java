/*
 * Runs SentryPolicyBuilder against an in-process ZooKeeper and checks that updatePolicyFile waits
 * for the shared lock before writing the global Sentry ini file. A separate
 * DistributedReadWriteLock on the builder's lock path plays the reader. While it holds the read
 * lock, an update submitted on a pool thread must not create the file; once the lock is released,
 * the update finishes and the file holds the given group and role plus an admin pair. A second
 * round queues two updates behind one held read lock and expects exactly one of their groups in
 * the final file.
 */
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
		// Port 0 lets the system pick a free port, which is read back to build the quorum string.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		String quorum = "127.0.0.1:" + factory.getLocalPort();
		File ini = new File(SentryPolicyBuilder.SENTRY_RESOURCE_DIR, SentryPolicyBuilder.SENTRY_GLOBAL_RESOURCE);
		// Removing any leftover file is what makes the exists check below meaningful.
		ini.delete();
		DistributedReadWriteLock reader = new DistributedReadWriteLock(quorum, SentryPolicyBuilder.SENTRY_RESOURCE_LOCK_ZK_PATH);
		ExecutorService exec = Executors.newFixedThreadPool(2);
		try {
			final SentryPolicyBuilder builder = new SentryPolicyBuilder(quorum);

			reader.readLock().lock();
			Future<?> update = exec.submit(() -> { builder.updatePolicyFile(policy("analyst")); return null; });
			// The pause gives the update time to reach the lock, so the false assertion shows the
			// writer was still blocked at that moment.
			Thread.sleep(1500);
			assertFalse(ini.exists());
			reader.readLock().unlock();
			// A bounded wait: if the writer never gets the lock after the release, the test fails
			// with a timeout instead of hanging.
			update.get(30, TimeUnit.SECONDS);

			List<String> lines = Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8);
			// Index 1 must be the [groups] header, so exactly one line precedes it.
			assertEquals("[groups]", lines.get(1));
			assertTrue(lines.contains("analyst = analyst_role"));
			// admin = admin_role appears although the policy gave only analyst, so the builder
			// adds the admin group on its own.
			assertTrue(lines.contains("admin = admin_role"));
			assertTrue(lines.contains("[roles]"));
			assertTrue(lines.contains("analyst_role = server=server1"));
			assertTrue(lines.contains("admin_role = server=server1"));

			// two updates at once share the temp file: each writes and publishes it in turn
			reader.readLock().lock();
			Future<?> first = exec.submit(() -> { builder.updatePolicyFile(policy("first")); return null; });
			Future<?> second = exec.submit(() -> { builder.updatePolicyFile(policy("second")); return null; });
			Thread.sleep(1500);
			reader.readLock().unlock();
			first.get(30, TimeUnit.SECONDS);
			second.get(30, TimeUnit.SECONDS);
			lines = Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8);
			// The != makes this an exclusive or: one update's group is present and the other's is
			// not, so each update replaces the file instead of merging into it.
			assertTrue(lines.contains("first = first_role") != lines.contains("second = second_role"));
			assertTrue(lines.contains("admin = admin_role"));
		} finally {
			// shutdownNow interrupts any update still waiting, so a failed assertion does not
			// leave a pool thread blocked on the lock.
			exec.shutdownNow();
			reader.destroy();
			factory.shutdown();
			ini.delete();
		}
	}

	/** The group with its own role, of one privilege on the server. */
	private static SentryPolicy policy(String group) {
		SRole role = new SRole(group + "_role");
		// The singleton collections are copied into mutable ones before being handed to the
		// builder. A default SPrivilege renders as server=server1, as the assertions expect.
		role.setPrivileges(new ArrayList<>(Collections.singletonList(new SPrivilege())));
		SentryPolicy policy = new SentryPolicy();
		policy.setGroupRoles(new HashMap<SGroup, List<SRole>>());
		policy.getGroupRoles().put(new SGroup(group), new ArrayList<>(Collections.singletonList(role)));
		policy.setRoles(new HashSet<SRole>(Collections.singleton(role)));
		return policy;
	}
}
