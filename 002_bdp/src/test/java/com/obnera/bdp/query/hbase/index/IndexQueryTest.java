/*
 * Tests a query on an indexed field, end to end. Three table-52 records go into a mini HBase
 * cluster. Each value embeds the row key of the next record on the chain, and an index row for
 * "a.com" points at the newest record. ZooKeeper nodes declare the index, then the controller and
 * the socket reactor start. A socket query on URI then walks index → newest → older and replies
 * with both "a.com" rows and not the "b.com" one.
 */
package com.obnera.bdp.query.hbase.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.MiniHBase;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.CtlVersion;
import com.obnera.bdp.common.ctl.RichCtlConfig;
import com.obnera.bdp.common.rowkey.IndexRowKeyGenerator;
import com.obnera.bdp.common.rowkey.XdrRowKeyGenerator;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.coordination.MiddleController;
import com.obnera.bdp.query.service.Frames;
import com.obnera.bdp.query.service.SocketMainReactor;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.joda.time.DateTime;
import org.junit.Test;

/**
 * Chain index on URI (field 6 of MLTE_S1U_COMMONLOG_F2_V1, table 52), slot 0: the ZooKeeper node
 * /loadToHBase/index/52/0_6, an index row in bdp_index_<day> for the 10:00 period pointing at the
 * newest "a.com" record, whose link 0 points at the older one. A socket MSG_QUERY on URI gets both.
 */
public class IndexQueryTest {

	/**
	 * URI sits at position 6, which is the 6 in the node name 0_6 and in the index key's field
	 * list.
	 */
	private static final String[] HEADS = {"STARTTIME", "ENDTIME", "IMSI", "MSISDN", "CITY", "CELL_ID", "URI"};

	/**
	 * Only STARTTIME, ENDTIME, IMSI and MSISDN are filled, because the row key is built from
	 * these. The time plus "000" is the generator's third argument.
	 */
	private static byte[] rowKey(String day, String time, String msisdn) {
		CtlMsg ctlMsg = new CtlMsg();
		ctlMsg.tableCode = "52";
		ctlMsg.version = new CtlVersion(1);
		ctlMsg.heads.addAll(Arrays.asList(HEADS));
		List<byte[]> fields = new ArrayList<>();
		for (String value : new String[] {day + time, day + time, "460001234567890", msisdn}) {
			fields.add(value.getBytes());
		}
		return new XdrRowKeyGenerator().getRowKey(fields, new RichCtlConfig(ctlMsg), time + "000").clone();
	}

	/** [1][link of slot 0][record line] */
	private static Put record(byte[] row, byte[] link, String line) {
		Put put = new Put(row);
		// Qualifier "0" holds the value: a leading 1 byte, then the slot-0 link row key, then the
		// pipe-separated record line.
		put.add("f0".getBytes(), "0".getBytes(), Bytes.add(new byte[] {1}, link, line.getBytes()));
		return put;
	}

	@Test
	public void queryOnIndexedFieldReturnsTheChainedRows() throws Exception {
		HBaseTestingUtility util = MiniHBase.start();
		DateTime now = new DateTime();
		String date = now.toString("yyyy-MM-dd");
		String day = now.toString("yyyyMMdd");

		byte[] older = rowKey(day, "100100", "13800000001");
		byte[] newer = rowKey(day, "100200", "13800000002");
		// A key-length array of 0xFF bytes marks the end of a chain.
		byte[] end = new byte[older.length];
		Arrays.fill(end, (byte) -1);
		HTable data = util.createTable(Bytes.toBytes("XDR_52_" + date), Bytes.toBytes("f0"));
		data.put(record(older, end, day + "100100|" + day + "100130|460001234567890|13800000001|10314|1001|a.com"));
		// The newer record links to the older one, so the chain is newer → older → end.
		data.put(record(newer, older, day + "100200|" + day + "100230|460001234567890|13800000002|10314|1001|a.com"));
		// "b.com" is stored but on no chain, so it must not appear in the reply.
		data.put(record(rowKey(day, "100300", "13800000003"), end, day + "100300|" + day + "100330|460001234567890|13800000003|10314|1001|b.com"));
		data.flushCommits();

		HTable index = util.createTable(Bytes.toBytes("bdp_index_" + date), Bytes.toBytes("f0"));
		// The index key combines value "a.com", field 6, period "1000", table "52" and version 1.
		// Its value is the chain head, the newer record's key.
		Put put = new Put(new IndexRowKeyGenerator("127.0.0.1").getRowKey("a.com", Arrays.asList(6), "1000", "52", 1));
		put.add("f0".getBytes(), "0".getBytes(), newer);
		index.put(put);
		index.flushCommits();

		// Connects to the mini cluster's own ZooKeeper, at the client port from its configuration.
		ZooKeeper zk = new ZooKeeper("127.0.0.1:" + util.getConfiguration().get("hbase.zookeeper.property.clientPort"), 10000, event -> { });
		// Parents are created before children, because ZooKeeper create fails when the parent node
		// is missing.
		for (String path : new String[] {"/loadToHBase", "/loadToHBase/index", "/loadToHBase/index/52", "/loadToHBase/index/52/0_6"}) {
			zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}
		zk.close();
		// The controller is initialised before the socket reactor accepts queries.
		MiddleController.init();
		SocketMainReactor.startup();

		// Asks for MSISDN and URI of table 52 between 10:00 and 10:05 with URI "a.com". All three
		// records start in that window, so only the URI condition excludes "b.com".
		String body = "{\"moduleid\":\"1\",\"queryid\":\"IDX1\",\"tasktype\":\"2\",\"datanum\":\"10\",\"table\":\"52\",\"fields\":\"MSISDN,URI\",\"condition\":["
				+ "{\"datatype\":0,\"field\":\"STARTTIME\",\"logic\":4,\"value\":\"" + date + " 10:00:00\"},"
				+ "{\"datatype\":0,\"field\":\"ENDTIME\",\"logic\":1,\"value\":\"" + date + " 10:05:00\"},"
				+ "{\"datatype\":1,\"field\":\"URI\",\"logic\":0,\"value\":\"a.com\"}]}";
		List<String> replies = new ArrayList<>();
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT)) {
			socket.setSoTimeout(30000);
			Frames.send(socket.getOutputStream(), 102, body);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			Frames.Reply reply;
			// Frames are read until command 201. The 30-second socket timeout fails the test if
			// 201 never arrives.
			do {
				reply = Frames.read(in);
				replies.add(reply.toString());
			} while (reply.command != 201);
		}
		// ack, one batch with the chain newest first (b.com is not on it), end
		assertEquals(3, replies.size());
		assertTrue(replies.get(0).startsWith("103 "));
		assertTrue(replies.get(1), replies.get(1).startsWith("107 ")
				&& replies.get(1).contains("\"data\":[[\"13800000002\",\"a.com\"],[\"13800000001\",\"a.com\"]]"));
	}
}
