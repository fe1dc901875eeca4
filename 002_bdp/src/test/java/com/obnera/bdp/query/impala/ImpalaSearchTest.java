/*
 * Sets up MLTE_S1U_HTTPLOG_F2 once per class. It mounts the warehouse, recreates the tables with
 * DeleteImpalaTable and CreateImpalaTable, and inserts six rows into yesterday's 1200 partition.
 * Then it starts the socket reactor. The test sends a query for city 10314 with datanum 2 and asks
 * for the next page with command 106 after each 107 page. It checks the reply sequence: ack,
 * time-ordered pages of two, two and one rows, end.
 */
package com.obnera.bdp.query.impala;

import static org.junit.Assert.assertEquals;

import com.obnera.bdp.load.impala.CreateImpalaTable;
import com.obnera.bdp.load.impala.DeleteImpalaTable;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.service.Frames;
import com.obnera.bdp.query.service.SocketMainReactor;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A socket MSG_QUERY on MLTE_S1U_HTTPLOG_F2, which the test config routes to Impala (QuerySchema
 * step 4), answered from the HiveServer2 stand-in's partitions in time order and paged with
 * datanum and GETDATA.
 */
public class ImpalaSearchTest {

	/**
	 * Yesterday, as yyyy-MM-dd; the partition value drops the dashes.
	 */
	private static final String DAY = new DateTime().minusDays(1).toString("yyyy-MM-dd");

	@BeforeClass
	public static void table() throws Exception {
		ImpalaTestHost.start();
		ImpalaTestHost.sql("create database if not exists xdr");
		// The table tools read the warehouse through the mounted context class loader. The finally
		// block restores the previous loader even if a tool throws.
		ClassLoader previous = ImpalaTestHost.mountWarehouse("xdr", new File("target/impala-fs"));
		try {
			DeleteImpalaTable.main(new String[0]);
			CreateImpalaTable.main(new String[0]);
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
		Connection conn = ImpalaTestHost.connect();
		try {
			conn.createStatement().execute("use xdr");
			// One statement inserts all six rows. Parameters 1 and 2 are the partition keys and
			// each row takes seven more.
			PreparedStatement ps = conn.prepareStatement("insert into MLTE_S1U_HTTPLOG_F2 partition (day=?, minute=?)"
					+ " values (?,?,?,?,?,?,?), (?,?,?,?,?,?,?), (?,?,?,?,?,?,?), (?,?,?,?,?,?,?), (?,?,?,?,?,?,?), (?,?,?,?,?,?,?)");
			ps.setString(1, DAY.replace("-", ""));
			ps.setString(2, "1200");
			// The rows are out of time order, and the 12:05 row has city 10318, so the condition
			// drops it.
			String[][] rows = {
					{ "12:03:00", "13800000003", "10314", "http://c" },
					{ "12:01:00", "13800000001", "10314", "http://a" },
					{ "12:05:00", "13800000005", "10318", "http://x" },
					{ "12:06:00", "13800000006", "10314", "http://e" },
					{ "12:04:00", "13800000004", "10314", "http://d" },
					{ "12:02:00", "13800000002", "10314", "http://b" } };
			// Row parameters start at 3, after the two partition keys. Six rows of seven values
			// end at index 44.
			int i = 3;
			for (String[] r : rows) {
				// Column order: start and end time (equal), IMSI, MSISDN, city, "1", URI.
				for (String v : new String[] { DAY + " " + r[0], DAY + " " + r[0], "460000000000001", r[1], r[2], "1", r[3] }) {
					ps.setString(i++, v);
				}
			}
			ps.execute();
		} finally {
			conn.close();
		}
		SocketMainReactor.startup();
	}

	@Test
	public void queryPagesRowsInTimeOrder() throws Exception {
		String body = "{\"moduleid\":\"2304\",\"queryid\":\"IMPALA1\",\"tasktype\":\"2\",\"datanum\":\"2\","
				+ "\"table\":\"50\",\"fields\":\"STARTTIME,MSISDN,URI\",\"condition\":["
				+ "{\"datatype\":0,\"field\":\"STARTTIME\",\"logic\":4,\"value\":\"" + DAY + " 12:00:00\"},"
				+ "{\"datatype\":0,\"field\":\"ENDTIME\",\"logic\":1,\"value\":\"" + DAY + " 12:10:00\"},"
				+ "{\"datatype\":1,\"field\":\"CITY\",\"logic\":0,\"value\":\"10314\"}]}";
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
		try {
			socket.setSoTimeout(120000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			Frames.send(socket.getOutputStream(), 102, body);
			// 103 acknowledges; each 107 carries one page of datanum rows, GETDATA asks for the next;
			// 201 ends the query.
			List<String> replies = new ArrayList<>();
			// Reads at most eight frames so a missing 201 cannot loop forever. A 107 reply is
			// reduced to its data array, from after "\"data\":" to the first "]]"; any other reply
			// is reduced to its command.
			for (int k = 0; k < 8; k++) {
				String reply = Frames.read(in).toString();
				if (reply.startsWith("107 ")) {
					replies.add(reply.substring(reply.indexOf("\"data\":") + 7, reply.indexOf("]]") + 2));
					Frames.send(socket.getOutputStream(), 106, "{\"moduleid\":\"2304\",\"queryid\":\"IMPALA1\",\"tasktype\":\"2\",\"datanum\":\"2\"}");
				} else {
					replies.add(reply.substring(0, 3));
					if (reply.startsWith("201 ")) break;
				}
			}
			String t = "[\"" + DAY + " 12:0";
			// Five rows match, so datanum 2 gives pages of 2, 2 and 1, sorted by start time (12:01
			// … 12:06). The 12:05 row is absent.
			assertEquals("[103, "
					+ "[" + t + "1:00\",\"13800000001\",\"http://a\"]," + t + "2:00\",\"13800000002\",\"http://b\"]], "
					+ "[" + t + "3:00\",\"13800000003\",\"http://c\"]," + t + "4:00\",\"13800000004\",\"http://d\"]], "
					+ "[" + t + "6:00\",\"13800000006\",\"http://e\"]], 201]", replies.toString());
		} finally {
			socket.close();
		}
	}
}
