package com.obnera.bdp.load.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.MiniHBase;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.regionserver.KeyPrefixRegionSplitPolicy;
import org.joda.time.DateTime;
import org.junit.Test;

/**
 * group2 of the test config: SP_ZXHYWG_111 at domain level 3 (Domain3.SP_ZXHYWG "1", 10 regions),
 * table prefix SMS_, kept 30 days; index tables bdp_index_ with 10 regions.
 */
public class HbaseTableTaskTest {

	@Test
	public void createsTheDaysTablesAndDropsExpiredOnes() throws Exception {
		HBaseTestingUtility util = MiniHBase.start();
		HBaseAdmin admin = util.getHBaseAdmin();
		String expired = new DateTime().minusDays(30).toString("yyyy-MM-dd");
		String kept = new DateTime().minusDays(29).toString("yyyy-MM-dd");
		util.createTable(TableName.valueOf("SMS_1_" + expired), new byte[][] {"f0".getBytes()});
		util.createTable(TableName.valueOf("SMS_1_" + kept), new byte[][] {"f0".getBytes()});

		HbaseTableTask.main(new String[] {"group2", "2030-01-02"});
		HTableDescriptor desc = admin.getTableDescriptor(TableName.valueOf("SMS_1_2030-01-02"));
		assertEquals(10, admin.getTableRegions(desc.getTableName()).size());
		assertEquals(KeyPrefixRegionSplitPolicy.class.getName(), desc.getRegionSplitPolicyClassName());
		assertTrue(desc.hasFamily("f0".getBytes()));
		assertEquals(10, admin.getTableRegions(TableName.valueOf("bdp_index_2030-01-02")).size());
		// the table of 30 days ago is dropped, the one of 29 days ago kept
		assertFalse(admin.tableExists("SMS_1_" + expired));
		assertTrue(admin.tableExists("SMS_1_" + kept));
	}
}
