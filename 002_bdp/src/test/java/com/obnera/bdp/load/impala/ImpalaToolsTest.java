package com.obnera.bdp.load.impala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.query.impala.ImpalaTestHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The load.impala tools against the HiveServer2 stand-in, for the table MLTE_S1U_HTTPLOG_F2 of
 * the test config (database xdr, partitions of 360 minutes, 7 days kept).
 */
public class ImpalaToolsTest {

	@BeforeClass
	public static void host() throws Exception {
		ImpalaTestHost.start();
		ImpalaTestHost.sql("create database if not exists xdr");
	}

	@Test
	public void createPartitionAndDropTables() throws Exception {
		String tomorrow = new DateTime().plusDays(1).toString("yyyyMMdd");
		String expired = new DateTime().minusDays(7).toString("yyyyMMdd");
		File tableDir = new File(ImpalaTestHost.databaseDir("xdr"), "mlte_s1u_httplog_f2");
		ClassLoader previous = ImpalaTestHost.mountWarehouse("xdr", new File("target/impala-fs"));
		try {
			DeleteImpalaTable.main(new String[0]);
			CreateImpalaTable.main(new String[0]);
			List<String> describe = ImpalaTestHost.sql("use xdr", "describe MLTE_S1U_HTTPLOG_F2");
			assertEquals(Arrays.asList("starttime", "endtime", "imsi", "msisdn", "city", "cell_id", "uri", "day", "minute"),
					describe.subList(0, 9));

			// No argument: tomorrow's four partitions; the day kept-days back has no folder yet.
			ImpalaPartitionTask.main(new String[0]);
			// The expired day: its partitions are added, then dropped with their folders.
			ImpalaPartitionTask.main(new String[] { expired });
			// A rerun for tomorrow, whose partitions exist, still drops the expired day added again.
			for (int h = 0; h < 24; h += 6) {
				ImpalaTestHost.sql("use xdr", String.format("alter table MLTE_S1U_HTTPLOG_F2 add partition (day='%s',minute='%02d00')", expired, h));
			}
			ImpalaPartitionTask.main(new String[0]);
			List<String> expected = new ArrayList<>();
			for (int h = 0; h < 24; h += 6) {
				expected.add(String.format("day=%s/minute=%02d00", tomorrow, h));
			}
			assertEquals(expected, ImpalaTestHost.sql("use xdr", "show partitions MLTE_S1U_HTTPLOG_F2"));
			assertTrue(new File(tableDir, "day=" + tomorrow + "/minute=1800").isDirectory());
			assertEquals(0, new File(tableDir, "day=" + expired).list().length);

			DeleteImpalaPartition.main(new String[] { tomorrow });
			assertEquals(0, ImpalaTestHost.sql("use xdr", "show partitions MLTE_S1U_HTTPLOG_F2").size());
			assertEquals(0, new File(tableDir, "day=" + tomorrow).list().length);

			DeleteImpalaTable.main(new String[0]);
			assertFalse(ImpalaTestHost.sql("use xdr", "show tables").contains("mlte_s1u_httplog_f2"));
			assertFalse(tableDir.exists());
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
