package com.obnera.bdp.backend.phone.job;

import static org.junit.Assert.assertEquals;

import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.rowkey.XdrRowKeyGenerator;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.JarFinder;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * MsisdnImsiProcess as MsisdnImsiUpdater starts it, on a mini HBase whose identity tables were
 * flushed to HFiles under the /hbase link of the test core-site.xml: AggJob counts the pairs of a
 * day, AppendJob keeps the IMSIs new on the next day, RedisManager loads the export both ways.
 * Needs Redis on 127.0.0.1:6379 (.ci/run starts it).
 */
public class MsisdnImsiProcessTest {

	private static final File FS = new File("target/fs").getAbsoluteFile();
	private static ServerCnxnFactory zkFactory;
	private static HBaseTestingUtility util;

	@BeforeClass
	public static void startHBase() throws Exception {
		FileUtil.fullyDelete(FS);
		util = new HBaseTestingUtility() {
			@Override
			public Path getDefaultRootDirPath() {
				return new Path(new File(FS, "hbase").toURI());
			}
		};
		File zkDir = new File(util.getDataTestDir("zk").toString());
		zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		zkFactory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
		Configuration conf = util.getConfiguration();
		conf.set("fs.defaultFS", "file:///");
		conf.set("hbase.zookeeper.quorum", "127.0.0.1");
		conf.setInt("hbase.zookeeper.property.clientPort", zkFactory.getLocalPort());
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		util.startMiniHBaseCluster(1, 1);

		// the deployed library next to the config folder, from which the job's jar is packed
		Files.copy(new File(JarFinder.getJar(CommonConfig.class)).toPath(),
				new File("target/" + CommonConfig.COMMON_JAR_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		CommonConfig.rebuildCommonJar();
	}

	@AfterClass
	public static void stopHBase() throws Exception {
		if (util != null) {
			util.shutdownMiniHBaseCluster();
		}
		if (zkFactory != null) {
			zkFactory.shutdown();
		}
	}

	/**
	 * Identity table of the day with one flushed HFile: MSISDN|IMSI|PROCEDURE_STARTTIME|CELL_ID records,
	 * of control version 1 unless a third word gives another.
	 */
	private static void identityTable(Calendar day, String... pairs) throws Exception {
		String name = ClusterConstant.getHtable("23", HTableType.IDENTITY, day.getTimeInMillis());
		HTable table = util.createTable(TableName.valueOf(name), ClusterConstant.COMPLEX_FAMILY_BYTES);
		XdrRowKeyGenerator generator = new XdrRowKeyGenerator();
		List<Put> puts = new ArrayList<>();
		for (String pair : pairs) {
			String[] f = pair.split(" ");
			Put put = new Put(generator.getRowKey(f[0], f[1], "120000000", "23", f.length > 2 ? Integer.parseInt(f[2]) : 1).clone());
			put.add(ClusterConstant.COMPLEX_FAMILY_BYTES, Bytes.toBytes("0"),
					Bytes.add(new byte[] {0}, Bytes.toBytes(f[1] + "|" + f[0] + "|1700000000|1001")));
			puts.add(put);
		}
		table.put(puts);
		table.close();
		util.flush(TableName.valueOf(name));
	}

	private static List<String> lines(File dir) throws Exception {
		List<String> lines = new ArrayList<>();
		for (File file : dir.listFiles()) {
			if (file.getName().startsWith("part-r-")) {
				lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
			}
		}
		Collections.sort(lines);
		return lines;
	}

	private static void run(Calendar day, File export) {
		MsisdnImsiProcess.main(new String[] {new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()),
				"000000-240000", "TAB=23", "null", "IMSI#1", export.getPath(), "50"});
	}

	@Test
	public void pairsCountedAppendedAndLoaded() throws Exception {
		Calendar day1 = Calendar.getInstance();
		day1.add(Calendar.DATE, -2);
		Calendar day2 = Calendar.getInstance();
		day2.add(Calendar.DATE, -1);
		String d1 = new SimpleDateFormat("yyyyMMdd").format(day1.getTime());
		String d2 = new SimpleDateFormat("yyyyMMdd").format(day2.getTime());
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		jedis.del("460991500000001", "13991500001", "460991500000002", "13991500002", "460991500000003", "13991500003",
				"460991500000004", "13991500004");

		// every row of the file counts, the first one included; a row of a control version without
		// a descriptor (0) is skipped, and the rows after it are still read
		identityTable(day1, "460991500000001 13991500001", "460991500000001 13991500001",
				"460991500000002 13991500002", "460991500000003 13991500003 0", "460991500000003 13991500003");
		File export = new File("target/msisdn_imsi_export");
		run(day1, export);
		assertEquals(Arrays.asList("460991500000001\t13991500001\t2\t", "460991500000002\t13991500002\t1\t",
				"460991500000003\t13991500003\t1\t"), lines(new File(FS, "user/brd/job/msisdn_imsi/" + d1)));
		assertEquals(lines(new File(FS, "user/brd/job/msisdn_imsi/" + d1)), lines(export));
		assertEquals("13991500001", jedis.get("460991500000001"));
		assertEquals("460991500000001", jedis.get("13991500001"));
		assertEquals("460991500000003", jedis.get("13991500003"));

		// the next day only the IMSI not seen in the earlier snapshot is exported and loaded
		identityTable(day2, "460991500000002 13991500002", "460991500000004 13991500004");
		jedis.del("460991500000002", "13991500002");
		run(day2, export);
		assertEquals(Arrays.asList("460991500000004\t13991500004\t" + d2 + "\t1\t"), lines(export));
		assertEquals("13991500004", jedis.get("460991500000004"));
		assertEquals("460991500000004", jedis.get("13991500004"));
		assertEquals(null, jedis.get("13991500002"));
		jedis.disconnect();
	}
}
