package com.obnera.bdp.stubs.solr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.cloud.ZkController;
import org.apache.solr.common.cloud.SolrZkClient;

/**
 * Stand-in host, not part of the project: a launcher for a real Solr 4.10.4 SolrCloud for this
 * project's runs. Uses an existing ZooKeeper (chroot /solr, so the nodes show under
 * /solr/live_nodes and /solr/collections as the query service reads them), uploads solr.xml and
 * the config set "conf" from the working directory, and starts one JettySolrRunner (context
 * /solr, bound to 127.0.0.1) per port.
 *
 * Usage: SolrCloudHost zkHost dataDir port...
 */
public class SolrCloudHost {

	public static void main(String[] args) throws Exception {
		String zk = args[0];
		File dataDir = new File(args[1]);

		SolrZkClient root = new SolrZkClient(zk, 30000);
		root.makePath("/solr", false, true);
		root.close();
		SolrZkClient zkClient = new SolrZkClient(zk + "/solr", 30000);
		zkClient.makePath("/solr.xml", new File("solr.xml"), false, true);
		ZkController.uploadConfigDir(zkClient, new File("conf"), "conf");
		zkClient.close();

		System.setProperty("zkHost", zk + "/solr");
		System.setProperty("solr.solrxml.location", "zookeeper");
		System.setProperty("jetty.testMode", "true");
		final List<JettySolrRunner> nodes = new ArrayList<JettySolrRunner>();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				for (JettySolrRunner node : nodes) {
					try {
						node.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		for (int i = 2; i < args.length; i++) {
			File home = new File(dataDir, "node" + (i - 1));
			home.mkdirs();
			JettySolrRunner node = new JettySolrRunner(home.getAbsolutePath(), "/solr", Integer.parseInt(args[i]));
			node.start();
			nodes.add(node);
			System.out.println("solr node " + node.getBaseUrl());
		}
	}
}
