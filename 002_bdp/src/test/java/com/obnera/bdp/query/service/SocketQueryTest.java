/*
 * Drives the query service's socket protocol end to end. A one-time setup starts a mini HBase
 * cluster, puts five records of today into the identity and cell tables of code 52, pairs one
 * MSISDN with its IMSI in Redis and starts the service. Each test then opens a loopback socket and
 * exchanges framed JSON commands with it. conditions and query build the request bodies, and rows
 * pulls the data array out of a 107 reply. Both tests read the same loaded rows, so the counts
 * they assert follow from the five load calls.
 */
package com.obnera.bdp.query.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.obnera.bdp.query.service.XdrRows.at;

import com.obnera.bdp.MiniHBase;
import com.obnera.bdp.load.hbase.HbaseTableTask;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.common.RedisManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The socket query (tasktype 2) of the service as DataService.startup() starts it, on rows of
 * MLTE_S1U_COMMONLOG_F2 (code 52) loaded into the identity and cell tables of a mini HBase cluster,
 * with MSISDN -> IMSI in Redis (127.0.0.1:6379).
 */
public class SocketQueryTest {

	/**
	 * The user whose rows the MSISDN conditions find; it is the number written to Redis with IMSI.
	 */
	private static final String MSISDN = "13900139001";
	private static final String IMSI = "460009001390010";
	/**
	 * The cell of every loaded row except the one at 10:00:04, so a CELL_ID query on it skips that
	 * row but picks up the second user's row.
	 */
	private static final String CELL = "90017";

	private static String day;

	@BeforeClass
	public static void startService() throws Exception {
		MiniHBase.start();

		// The rows are stamped with today's times by at, so they fall on the date the tables are
		// set up for here.
		day = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
		HbaseTableTask.main(new String[] {"group1", day});
		// STARTTIME|ENDTIME|IMSI|MSISDN|CITY|CELL_ID|URI
		XdrRows.load("52", at(10, 0, 1), IMSI, MSISDN, "HZ", CELL, "/a", true);
		// The only row in city NB: the MSISDN and CITY query leaves it out, and the cell query
		// keeps it.
		XdrRows.load("52", at(10, 0, 2), IMSI, MSISDN, "NB", CELL, "/b", true);
		XdrRows.load("52", at(10, 0, 3), IMSI, MSISDN, "HZ", CELL, "/c", true);
		// Same user and city but cell 90018, so it is found through the identity table and is
		// absent from the cell query.
		XdrRows.load("52", at(10, 0, 4), IMSI, MSISDN, "HZ", "90018", "/d", true);
		// Another user in CELL; of the queries below, only the cell query returns this row.
		XdrRows.load("52", at(10, 0, 5), "460009001390020", "13900139002", "HZ", CELL, "/e", true);

		File pairs = new File("target/msisdn-imsi.txt");
		FileWriter writer = new FileWriter(pairs);
		writer.write(IMSI + " " + MSISDN + "\n");
		writer.close();
		// Loads the file's IMSI and MSISDN pair into Redis before the service starts, since the
		// MSISDN conditions below rely on that mapping.
		RedisManager.main(new String[] {pairs.getPath()});

		DataService.startup();
	}

	/**
	 * Every request here spans the whole of today, from 00:00:00 to 23:59:59 as given by at. Extra
	 * conditions are appended as further JSON objects after a comma, and with none the array holds
	 * just the two time bounds.
	 */
	private static String conditions(String... extra) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sb = new StringBuilder("[");
		sb.append("{\"field\":\"STARTTIME\",\"logic\":\"4\",\"value\":\"").append(f.format(at(0, 0, 0))).append("\",\"datatype\":\"0\"},");
		sb.append("{\"field\":\"ENDTIME\",\"logic\":\"3\",\"value\":\"").append(f.format(at(23, 59, 59))).append("\",\"datatype\":\"0\"}");
		for (String e : extra) {
			sb.append(",").append(e);
		}
		return sb.append("]").toString();
	}

	/**
	 * Builds a tasktype 2 request on table 52 whose rows come back as URI, MSISDN, STARTTIME in
	 * that order, which is the order the row assertions index into; datanum is the page size.
	 */
	private static String query(String queryid, String datanum, String condition) {
		return "{\"moduleid\":\"m\",\"queryid\":\"" + queryid + "\",\"tasktype\":\"2\",\"datanum\":\"" + datanum
				+ "\",\"table\":\"52\",\"fields\":\"URI,MSISDN,STARTTIME\",\"condition\":" + condition + "}";
	}

	@Test
	public void queryPagesStopsAndQueriesCells() throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
		try {
			// A one-minute read timeout makes a missing reply fail the test instead of blocking
			// it.
			socket.setSoTimeout(60000);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String msisdnCity = "{\"field\":\"MSISDN\",\"logic\":\"0\",\"value\":\"" + MSISDN + "\",\"datatype\":\"1\"},"
					+ "{\"field\":\"CITY\",\"logic\":\"0\",\"value\":\"HZ\",\"datatype\":\"1\"}";

			// three rows match: a page of two, then GETDATA gives the third and END
			Frames.send(out, 102, query("q1", "2", conditions(msisdnCity)));
			// 103 acknowledges the query before any page arrives.
			assertEquals(103, Frames.read(in).command);
			Frames.Reply page = Frames.read(in);
			assertEquals(107, page.command);
			assertEquals(2, rows(page).size());
			// GETDATA (106) names only the queryid to continue the open query; its reply holds the
			// remaining row, then 201 marks the end.
			Frames.send(out, 106, "{\"moduleid\":\"m\",\"queryid\":\"q1\",\"tasktype\":\"2\"}");
			page = Frames.read(in);
			assertEquals(107, page.command);
			List<List<String>> all = new ArrayList<>(rows(page));
			assertEquals(201, Frames.read(in).command);
			// The second page holds the 10:00:04 row, so the first page took /a and /c, the two
			// earlier matches.
			assertEquals(Arrays.asList("/d", MSISDN, String.valueOf(at(10, 0, 4))), all.get(0));

			// QUERYSTOP clears the session, and GETDATA after it finds no query
			Frames.send(out, 102, query("q2", "1", conditions(msisdnCity)));
			assertEquals(103, Frames.read(in).command);
			// With datanum 1 only one of the three matches is sent, leaving the query open for the
			// QUERYSTOP.
			assertEquals(107, Frames.read(in).command);
			Frames.send(out, 104, "{\"moduleid\":\"m\",\"queryid\":\"q2\",\"tasktype\":\"2\"}");
			assertEquals(105, Frames.read(in).command);
			// After 105 confirms the stop, GETDATA still gets a 107 reply, but it carries an error
			// message in place of rows.
			Frames.send(out, 106, "{\"moduleid\":\"m\",\"queryid\":\"q2\",\"tasktype\":\"2\"}");
			Frames.Reply gone = Frames.read(in);
			assertEquals(107, gone.command);
			assertEquals("查询失效", gone.json().get("errormsg"));

			// a CELL_ID condition reads the cell table: every user's rows of that cell
			Frames.send(out, 102, query("q3", "100", conditions("{\"field\":\"CELL_ID\",\"logic\":\"0\",\"value\":\"" + CELL + "\",\"datatype\":\"1\"}")));
			assertEquals(103, Frames.read(in).command);
			page = Frames.read(in);
			// datanum 100 exceeds the four matches, so one page carries them all and 201 follows
			// straight away.
			assertEquals(201, Frames.read(in).command);
			List<String> uris = new ArrayList<>();
			for (List<String> row : rows(page)) {
				uris.add(row.get(0));
			}
			// Sorted because the rows of two users come from the cell table in no order the test
			// relies on.
			java.util.Collections.sort(uris);
			assertEquals(Arrays.asList("/a", "/b", "/c", "/e"), uris);

			// without STARTTIME the query is answered with an error
			Frames.send(out, 102, query("q4", "10", "[{\"field\":\"MSISDN\",\"logic\":\"0\",\"value\":\"" + MSISDN + "\",\"datatype\":\"1\"}]"));
			// With no time bounds the error arrives on the 103 reply itself.
			Frames.Reply error = Frames.read(in);
			assertEquals(103, error.command);
			assertTrue(String.valueOf(error.json().get("errormsg")), !"".equals(error.json().get("errormsg")));
		} finally {
			socket.close();
		}
	}

	/**
	 * The sql form (base64 SELECT, short socket) returns the rows of the JSON form in one reply.
	 */
	@Test
	public void sqlQueryReturnsRowsInOneReply() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Same filters as the first test's MSISDN and CITY query, written as SQL with lower-case
		// names.
		String sql = "select uri,msisdn,starttime from mlte_s1u_commonlog_f2 where starttime >= '" + f.format(at(0, 0, 0))
				+ "' and endtime <= '" + f.format(at(23, 59, 59)) + "' and msisdn = '" + MSISDN + "' and city = 'HZ'";
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
		try {
			socket.setSoTimeout(60000);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The SQL travels base64-encoded in the sql field, and the first reply is already the
			// 107 page, with no 103 before it.
			Frames.send(out, 102, "{\"moduleid\":\"m\",\"queryid\":\"s1\",\"tasktype\":\"2\",\"sql\":\""
					+ Base64.getEncoder().encodeToString(sql.getBytes()) + "\"}");
			Frames.Reply page = Frames.read(in);
			assertEquals(107, page.command);
			assertEquals(Arrays.asList("/a", MSISDN, String.valueOf(at(10, 0, 1))), rows(page).get(0));
			// All three HZ rows of the user arrive in one reply, with the earliest (10:00:01)
			// first.
			assertEquals(3, rows(page).size());
		} finally {
			socket.close();
		}
	}

	/**
	 * The data array of a reply, each row a list of the requested fields as strings. The cast is
	 * unchecked, so a reply of another shape fails only where a row is used.
	 */
	@SuppressWarnings("unchecked")
	private static List<List<String>> rows(Frames.Reply reply) throws Exception {
		return (List<List<String>>) reply.json().get("data");
	}
}
