package com.obnera.bdp;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * One ZooKeeper and one HBase mini cluster per test JVM, on 127.0.0.1 at the client port of the
 * test hbase-site.xml (the code under test builds its own HBaseConfiguration from that file).
 */
public class MiniHBase {

	private static HBaseTestingUtility util;

	public static synchronized HBaseTestingUtility start() throws Exception {
		if (util == null) {
			HBaseTestingUtility u = new HBaseTestingUtility() {
				// on the local file system the root dir would be ~/hbase; keep it in the test dir
				@Override
				public Path getDefaultRootDirPath() {
					return new Path(new File(getDataTestDir("hbase").toString()).toURI());
				}
			};
			Configuration conf = u.getConfiguration();
			conf.set("fs.defaultFS", "file:///");
			File zkDir = new File(u.getDataTestDir("zk").toString());
			ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(
					new InetSocketAddress("127.0.0.1", conf.getInt("hbase.zookeeper.property.clientPort", 0)), 20);
			zkFactory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
			u.startMiniHBaseCluster(1, 1);
			util = u;
		}
		return util;
	}
}
