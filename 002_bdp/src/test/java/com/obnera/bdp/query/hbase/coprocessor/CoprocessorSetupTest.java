package com.obnera.bdp.query.hbase.coprocessor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.MiniHBase;

import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.io.IOUtils;
import org.junit.Test;

/**
 * "setup" on the identity table SMS_1_2030-01-03 (group2 of the test config): the observer jar at
 * COPROCESSOR_JAR_PATH of the default (local) file system is attached and loaded by the region.
 */
public class CoprocessorSetupTest {

	@Test
	public void setupAttachesTheObserverToTheDaysIdentityTables() throws Exception {
		HBaseTestingUtility util = MiniHBase.start();
		HBaseAdmin admin = util.getHBaseAdmin();
		TableName table = TableName.valueOf("SMS_1_2030-01-03");
		util.createTable(table, new byte[][] {"f0".getBytes()});

		// what "upload" writes when run from the project jar (the test classes are no jar)
		FileSystem fs = FileSystem.get(new Configuration());
		String entry = LinkedRegionScannerRegionObserver.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(fs.create(new Path(CoprocessorSetup.COPROCESSOR_JAR_PATH)));
				InputStream in = CoprocessorSetup.class.getClassLoader().getResourceAsStream(entry)) {
			out.putNextEntry(new JarEntry(entry));
			IOUtils.copyBytes(in, out, 4096, false);
		}

		CoprocessorSetup.main(new String[] {"setup", "2030-01-03"});
		String name = LinkedRegionScannerRegionObserver.class.getName();
		assertTrue(admin.isTableEnabled(table));
		assertTrue(admin.getTableDescriptor(table).hasCoprocessor(name));
		assertNotNull(util.getMiniHBaseCluster().getRegions(table).get(0).getCoprocessorHost().findCoprocessor(name));
	}
}
