/*
 * Starts a standalone ZooKeeper server on an ephemeral port with a temporary data directory. Two
 * DistributedLock clients then contend for the same path.
 */
package com.obnera.bdp.common.coordination;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

/**
 * Two clients of one ZooKeeper (in-process on 127.0.0.1): the second cannot take the lock the
 * first holds, and takes it once the first lets go.
 */
public class DistributedLockTest {

	@Test
	public void secondHolderIsExcluded() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 lets the system choose a free port, and 10 caps the client connections.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		// The same directory serves as snapshot and log directory, and the tick time is 2000 ms.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		String quorum = "127.0.0.1:" + factory.getLocalPort();
		DistributedLock first = new DistributedLock(quorum, "/bdp-test-lock");
		DistributedLock second = new DistributedLock(quorum, "/bdp-test-lock");
		try {
			first.lock();
			try {
				// Any exception from the timed attempt counts as exclusion; returning normally
				// fails the test.
				second.lock(300, TimeUnit.MILLISECONDS);
				fail("second holder got the lock");
			} catch (Exception expected) {
			}
			first.unlock();
			// Five seconds leaves time for the first client's release to reach the second.
			second.lock(5, TimeUnit.SECONDS);
			second.unlock();
		} finally {
			first.destroy();
			second.destroy();
			factory.shutdown();
		}
	}
}
