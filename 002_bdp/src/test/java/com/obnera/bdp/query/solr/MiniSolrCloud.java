/*
 * Starts, at most once per JVM, a single-node ZooKeeper and two Solr nodes that share it, and
 * waits for a collection's replicas to become active. start builds everything under a fresh temp
 * directory below target and sets its static flag only after the last step. awaitActive polls the
 * cluster state the nodes publish in ZooKeeper, and it only succeeds once a collection of that
 * name exists.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.common.control.ClusterConstant;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.cloud.ZkController;
import org.apache.solr.common.cloud.ClusterState;
import org.apache.solr.common.cloud.Replica;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * In-test SolrCloud, started once per test JVM: a ZooKeeper on the zookeeper.quorum address, the
 * solr.xml and config set "conf" of stubs/solr under the chroot /solr, and two JettySolrRunners
 * (context /solr) on 127.0.0.1. A shutdown hook stops them.
 */
public class MiniSolrCloud {

	/**
	 * Guarded by the class lock of start and set last, so a start that threw is tried again in
	 * full on the next call.
	 */
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		File dir = Files.createTempDirectory(new File("target").toPath(), "minisolr").toFile();
		// ZK_QUORUM must be one host:port pair, whose two parts become the bind address and port.
		String[] hostPort = ClusterConstant.ZK_QUORUM.split(":");
		File zkDir = new File(dir, "zk");
		final ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(
				new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 100);
		// ZooKeeper keeps snapshots and logs in the same directory, with a 2000 ms tick.
		zkFactory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));

		// The /solr node is made through an unrooted client first, because the chroot must exist
		// before a client rooted at it can write there.
		SolrZkClient root = new SolrZkClient(ClusterConstant.ZK_QUORUM, 30000);
		root.makePath("/solr", false, true);
		root.close();
		SolrZkClient zkClient = new SolrZkClient(ClusterConstant.ZK_QUORUM + "/solr", 30000);
		zkClient.makePath("/solr.xml", new File("../stubs/solr/solr.xml"), false, true);
		// Uploads the config set under the name conf, the name collections refer to.
		ZkController.uploadConfigDir(zkClient, new File("../stubs/solr/conf"), "conf");
		zkClient.close();

		// These properties make each Jetty node join the cloud through the chroot and read
		// solr.xml from ZooKeeper.
		System.setProperty("zkHost", ClusterConstant.ZK_QUORUM + "/solr");
		System.setProperty("solr.solrxml.location", "zookeeper");
		System.setProperty("jetty.testMode", "true");
		final JettySolrRunner[] nodes = new JettySolrRunner[2];
		for (int i = 0; i < nodes.length; i++) {
			File home = new File(dir, "node" + i);
			home.mkdirs();
			// Port 0 lets each node take a free port, so the two nodes don't collide.
			nodes[i] = new JettySolrRunner(home.getAbsolutePath(), "/solr", 0);
			nodes[i].start();
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				for (JettySolrRunner node : nodes) {
					try {
						// Each node is stopped even if another failed, and ZooKeeper goes last,
						// after its clients.
						node.stop();
					} catch (Exception e) {
					}
				}
				zkFactory.shutdown();
			}
		});
		started = true;
	}

	/** Waits up to 30 s until every replica of the collection is active on a live node. */
	public static void awaitActive(CloudSolrServer cloud, String collection) throws Exception {
		cloud.connect();
		ZkStateReader reader = cloud.getZkStateReader();
		// 300 passes with a 100 ms sleep give the roughly 30 s limit.
		for (int i = 0; i < 300; i++) {
			reader.updateClusterState(true);
			ClusterState state = reader.getClusterState();
			// Starts false when the collection is missing, and the empty slice list then keeps it
			// false.
			boolean active = state.hasCollection(collection);
			for (Slice slice : active ? state.getSlices(collection) : new ArrayList<Slice>()) {
				for (Replica replica : slice.getReplicas()) {
					// A replica counts only when its state is active and its node is among the
					// live nodes, so one recovering replica keeps the whole pass false.
					active &= ZkStateReader.ACTIVE.equals(replica.getStr(ZkStateReader.STATE_PROP))
							&& state.liveNodesContain(replica.getNodeName());
				}
			}
			if (active) {
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException(collection + " is not active");
	}
}
