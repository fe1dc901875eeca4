/*
 * Exercises the Solr collection tools on a mini SolrCloud. SolrCollectionTask creates a dated
 * collection for table code 50 and removes one at the retention edge. DeleteSolrCollection then
 * removes collections by name, and DeleteAllSolrCollection removes the rest. Collections are
 * pre-created through the admin API, and presence is read back through SolrCollectionWatcher, so
 * each tool is judged by cluster state alone.
 */
package com.obnera.bdp.load.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.SCollectionType;
import com.obnera.bdp.query.coordination.SolrCollectionWatcher;
import com.obnera.bdp.query.solr.MiniSolrCloud;

import java.text.SimpleDateFormat;

import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

public class SolrCollectionTaskTest {

	/** Code of MLTE_S1U_HTTPLOG_F2, the one Solr table of the test config. */
	private static final String TAB = "50";

	@BeforeClass
	public static void startSolr() throws Exception {
		MiniSolrCloud.start();
	}

	/**
	 * The task creates the COL2 collection of the given day with the shards of col2.properties and
	 * deletes the one that is solr.collection.saved.days (30) old; the delete tools then remove a
	 * named collection and all the rest.
	 */
	@Test
	public void createsPeriodCollectionAndDeletesExpired() throws Exception {
		String created = SCollectionType.COL2.getCollection(TAB, new SimpleDateFormat("yyyy-MM-dd").parse("2030-01-02").getTime());
		// Built from today minus 30 days, so it sits exactly at the retention edge on whatever day
		// the test runs; the name takes the same form as created, e.g. col2_50_2030-01-02.
		String expired = SCollectionType.COL2.getCollection(TAB, new DateTime().minusDays(30).getMillis());
		// A collection on a day the task neither creates nor expires, used to show that the
		// single-name delete leaves others alone.
		String other = "col2_" + TAB + "_2030-01-03";
		CloudSolrServer cloud = new CloudSolrServer(ClusterConstant.ZK_QUORUM + "/solr");
		try {
			// Both are made before the task runs, so the task's removal of the expired one can be
			// seen.
			CollectionAdminRequest.createCollection(expired, 1, 1, 2, null, "conf", null, cloud);
			CollectionAdminRequest.createCollection(other, 1, 1, 2, null, "conf", null, cloud);

			SolrCollectionTask.main(new String[] {"2030-01-02"});

			assertEquals("col2_50_2030-01-02", created);
			assertTrue(collections().contains(created));
			assertFalse(collections().contains(expired));
			// The watcher only answers presence. Counting shards needs a cluster state freshly
			// read from ZooKeeper, hence the connect and the forced update before counting slices.
			cloud.connect();
			cloud.getZkStateReader().updateClusterState(true);
			assertEquals(2, cloud.getZkStateReader().getClusterState().getCollection(created).getSlices().size());

			// The unknown name must not make main throw, since the asserts after it still run.
			DeleteSolrCollection.main(new String[] {created, "no_such_collection"});
			assertFalse(collections().contains(created));
			assertTrue(collections().contains(other));

			DeleteAllSolrCollection.main(new String[0]);
			assertTrue(collections().isEmpty());
		} finally {
			cloud.shutdown();
		}
	}

	private static java.util.Set<String> collections() throws Exception {
		return SolrCollectionWatcher.getInstance().getCollections();
	}
}
