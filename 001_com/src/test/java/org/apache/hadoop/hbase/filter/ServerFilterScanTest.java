/*
 * Starts a one-region-server HBase mini cluster on its own in-process ZooKeeper, loads five call
 * records into one table, and checks which rows come back when filters built from conditions run
 * on the server. The class setup parses the control file that gives the record layout. It writes
 * each line under a row key of a salt byte, the start time as a long and the MSISDN, with the
 * value being a zero byte followed by the line. Each test builds a Condition, turns it into an
 * HBase filter with the parsed control message and a stubbed row version, scans, and compares the
 * record lines in row-key order.
 */
package org.apache.hadoop.hbase.filter;

import static org.junit.Assert.assertEquals;

import com.obnera.bdp.common.condition.Array;
import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Compare.Logic;
import com.obnera.bdp.common.condition.Compare.Scene;
import com.obnera.bdp.common.condition.CompareAttachment;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.Expression;
import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.condition.FilterSchema;
import com.obnera.bdp.common.condition.QueryScope;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.condition.ValueArray;
import com.obnera.bdp.common.condition.ValueText;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.CtlParser;
import com.obnera.bdp.common.control.HRowVersion;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Filters built from conditions by HbaseAssistant and FilterSchema, run by the region server of a
 * mini cluster on rows whose f0:"0" cell holds [0][record line].
 */
public class ServerFilterScanTest {

	// MSISDN|CELL_ID|STARTTIME|DURATION; the row key is a salt byte, STARTTIME as 8 bytes, MSISDN
	private static final String[] LINES = {
		"13800000001|1001|1479178800000|30",
		"13800000002|1002|1479182400000|120",
		"13800000003|1003|1479186000000|250",
		"13800000001|1003|1479189600000|5",
		"13800000004||1479193200000|60",
	};

	/**
	 * These are shared by both tests, set up once and released in stopCluster.
	 */
	private static ServerCnxnFactory zkFactory;
	private static HBaseTestingUtility util;
	private static HTable table;
	private static CtlMsg ctlMsg;

	@BeforeClass
	public static void startCluster() throws Exception {
		util = new HBaseTestingUtility() {
			// on the local file system the root dir would be ~/hbase; keep it in the test dir
			@Override
			public Path getDefaultRootDirPath() {
				return new Path(new File(getDataTestDir("hbase").toString()).toURI());
			}
		};
		// startMiniHBaseCluster does not start ZooKeeper, so one is started here on a free port
		// and the configuration below points HBase at it.
		File zkDir = new File(util.getDataTestDir("zk").toString());
		zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		zkFactory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));

		Configuration conf = util.getConfiguration();
		conf.set("hbase.zookeeper.quorum", "127.0.0.1");
		conf.setInt("hbase.zookeeper.property.clientPort", zkFactory.getLocalPort());
		// -1 turns off the master and region-server web UIs, so no fixed ports are needed.
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		util.startMiniHBaseCluster(1, 1);

		// The control file on the test classpath supplies the field names and their order, which
		// the conditions refer to by name.
		ctlMsg = new CtlParser().parseCtl(new File(ServerFilterScanTest.class.getResource("/filter/CELLDATA_TEST_V1.ctl").toURI()));
		table = util.createTable(Bytes.toBytes("CELLDATA_TEST"), ClusterConstant.COMPLEX_FAMILY_BYTES);
		List<Put> puts = new ArrayList<Put>();
		for (String line : LINES) {
			String[] f = line.split("\\|");
			// Row key: byte 1, then 8 big-endian bytes of STARTTIME, then the MSISDN text, e.g. 1
			// + 8 + 11 = 20 bytes. The salt is the same for all rows and the start times increase,
			// so scan order equals LINES order.
			Put put = new Put(Bytes.add(new byte[] {1}, Bytes.toBytes(Long.parseLong(f[2])), Bytes.toBytes(f[0])));
			// The leading 0 byte precedes the record text; scan skips it when reading the line
			// back.
			put.add(ClusterConstant.COMPLEX_FAMILY_BYTES, ClusterConstant.COMPLEX_COLUMN_BYTES,
					Bytes.add(new byte[] {0}, Bytes.toBytes(line)));
			puts.add(put);
		}
		// Pushes any buffered puts to the region server before the tests scan.
		table.put(puts);
		table.flushCommits();
	}

	@AfterClass
	public static void stopCluster() throws Exception {
		// Each step is guarded because setup may have failed partway. The cluster stops before
		// ZooKeeper, and the test directory is removed last.
		if (table != null) table.close();
		if (util != null) util.shutdownMiniHBaseCluster();
		if (zkFactory != null) zkFactory.shutdown();
		if (util != null) util.cleanupTestDir();
	}

	@Test
	public void dataFiltersSelectRowsByRecordFields() throws Exception {
		// MSISDN = 13800000001 and 10 <= DURATION < 200; DURATION, the last field, ends where the cell value ends
		Condition simpleAndRange = new Condition(
				new Compare(new Field("MSISDN"), new ValueText("13800000001"), Logic.equal).setFilterSchema(FilterSchema.HDATA),
				new Compare(new Field("DURATION"), new ValueArray<String>(Value.TYPE.NUMBER,
						new Array<String>(Value.TYPE.NUMBER, "10", "200")), Logic.equal, Scene.range).setFilterSchema(FilterSchema.HDATA));
		simpleAndRange.setFilterSchema(FilterSchema.HDATA);
		// Only LINES[0] passes: LINES[3] has the same MSISDN, but its DURATION 5 is below 10.
		assertEquals(Arrays.asList(LINES[0]), scan(simpleAndRange));

		// The list names the fields the expression reads. LINES[2] (1003, 250) passes; LINES[3]
		// (1003, 5) fails on DURATION.
		Condition expression = new Condition(new Expression("CELL_ID == '1003' && DURATION > 100", Arrays.asList("CELL_ID", "DURATION")));
		expression.setFilterSchema(FilterSchema.HDATA);
		assertEquals(Arrays.asList(LINES[2]), scan(expression));

		// a row without CELL_ID is not in the list
		Condition in = new Condition(new Compare(new Field("CELL_ID"), new ValueArray<String>(Value.TYPE.TEXT,
				new Array<String>(Value.TYPE.TEXT, "1001", "1003")), Logic.equal, Scene.multiple).setFilterSchema(FilterSchema.HDATA));
		in.setFilterSchema(FilterSchema.HDATA);
		// 1001 matches LINES[0] and 1003 matches LINES[2] and LINES[3]; LINES[1] has 1002 and
		// LINES[4] an empty CELL_ID.
		assertEquals(Arrays.asList(LINES[0], LINES[2], LINES[3]), scan(in));
	}

	@Test
	public void subRowFilterComparesPartOfTheRowKey() throws Exception {
		// 1479182400000 <= STARTTIME < 1479189600000, read from bytes 1-8 of the row key
		Compare startTime = new Compare(new Field("STARTTIME"), new ValueArray<String>(Value.TYPE.NUMBER,
				new Array<String>(Value.TYPE.NUMBER, "1479182400000", "1479189600000")), Logic.equal, Scene.range);
		// Offset 1 skips the salt byte and length 8 covers the long. The range then keeps
		// 1479182400000 (LINES[1]) and 1479186000000 (LINES[2]) and drops 1479189600000, which is
		// the end bound.
		startTime.setAttachment(new CompareAttachment.HbaseSubRowCompareAttachment(1, 8));
		// HROW makes the compare read the row key rather than the cell value.
		startTime.setFilterSchema(FilterSchema.HROW);
		Condition row = new Condition(startTime);
		row.setFilterSchema(FilterSchema.HROW);
		assertEquals(Arrays.asList(LINES[1], LINES[2]), scan(row));
	}

	private static List<String> scan(Condition condition) throws Exception {
		// only the row version's length is read, for the offset of the record in the cell
		HRowVersion rowVersion = (HRowVersion) Proxy.newProxyInstance(HRowVersion.class.getClassLoader(),
				new Class<?>[] {HRowVersion.class}, (proxy, method, args) -> 26);
		Scan scan = new Scan();
		scan.setFilter(condition.toHbaseFilter(new QueryScope(ctlMsg, rowVersion)));
		List<String> lines = new ArrayList<String>();
		try (ResultScanner scanner = table.getScanner(scan)) {
			for (Result result : scanner) {
				byte[] value = result.getValue(ClusterConstant.COMPLEX_FAMILY_BYTES, ClusterConstant.COMPLEX_COLUMN_BYTES);
				// Skips the 0 byte written in setup, leaving the record line to compare with
				// LINES.
				lines.add(Bytes.toString(value, 1, value.length - 1));
			}
		}
		return lines;
	}
}
