/*
 * Exports table-31 records through a background task over the socket. Setup creates today's group1
 * tables, loads four records, and puts one IMSI→MSISDN pair into Redis. It deletes task and export
 * rows from earlier runs, inserts the task row with status 0, and starts DataService. The test
 * sends ADDTASK on two connections at once and expects one refusal. It polls the task row until
 * status 2, checks the exported URIs and IMSIs, and then sends DELTASK and expects no rows left.
 */
package com.obnera.bdp.query.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.obnera.bdp.query.service.XdrRows.at;

import com.obnera.bdp.MiniHBase;
import com.obnera.bdp.common.condition.ValueNumber;
import com.obnera.bdp.common.condition.ValueText;
import com.obnera.bdp.load.hbase.HbaseTableTask;
import com.obnera.bdp.query.common.FirstDBSource;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.common.RedisManager;
import com.obnera.bdp.query.common.SecondDBSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The background export (MSG_ADDTASK / MSG_DELTASK) of the service as DataService.startup() starts
 * it: records of table 31 in a mini HBase cluster, IMSI -> MSISDN in Redis (127.0.0.1:6379), task
 * row and export table EXP_S1U_HTTP in MariaDB (db_1/db_2.properties, started by .ci/run).
 */
public class MigrateTaskTest {

	/**
	 * The task row and the export rows are keyed by these ids, so setup deletes by them before
	 * inserting.
	 */
	private static final String QUERY_ID = "bg-test-1";
	private static final long TASK_ID = 9001;

	@BeforeClass
	public static void startService() throws Exception {
		MiniHBase.start();
		HbaseTableTask.main(new String[] {"group1", new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis())});

		// IMSI …010 has two records (/a, /b), …020 has /c, and …030 has /d. /d matches neither
		// condition of the task.
		XdrRows.load("31", at(10, 0, 1), "460009001390010", "13900139001", "HZ", "90017", "/a", false);
		XdrRows.load("31", at(10, 0, 2), "460009001390010", "13900139001", "HZ", "90017", "/b", false);
		XdrRows.load("31", at(10, 0, 3), "460009001390020", "13900139002", "HZ", "90017", "/c", false);
		XdrRows.load("31", at(10, 0, 4), "460009001390030", "13900139003", "HZ", "90017", "/d", false);

		// The file holds one IMSI/MSISDN pair per line, and only IMSI …010 is given an MSISDN.
		File pairs = new File("target/msisdn-imsi-migrate.txt");
		FileWriter writer = new FileWriter(pairs);
		writer.write("460009001390010 13900139001\n");
		writer.close();
		RedisManager.main(new String[] {pairs.getPath()});

		SecondDBSource.getInstance().update("DELETE FROM cfg_query_task WHERE QueryID=?", new ValueText(QUERY_ID));
		FirstDBSource.getInstance().update("DELETE FROM EXP_S1U_HTTP WHERE TASKID=?", new ValueNumber(TASK_ID));
		// The task row starts at status 0, progress 0; the service has to move it to status 2 when
		// the export ends.
		SecondDBSource.getInstance().update("INSERT INTO cfg_query_task (QueryID, TaskID, status, Progress) VALUES (?,?,?,?)",
				new ValueText(QUERY_ID), new ValueNumber(TASK_ID), new ValueNumber(0L), new ValueNumber(0L));

		// Starts after the data, Redis and task row exist, so the task finds them.
		DataService.startup();
	}

	/**
	 * Builds one inner condition list covering all of today (00:00:00 to 23:59:59) plus the field
	 * equal to the value. logic and datatype are sent as quoted strings here.
	 */
	private static String user(String field, String value) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return "[{\"field\":\"STARTTIME\",\"logic\":\"4\",\"value\":\"" + f.format(at(0, 0, 0)) + "\",\"datatype\":\"0\"},"
				+ "{\"field\":\"ENDTIME\",\"logic\":\"3\",\"value\":\"" + f.format(at(23, 59, 59)) + "\",\"datatype\":\"0\"},"
				+ "{\"field\":\"" + field + "\",\"logic\":\"0\",\"value\":\"" + value + "\",\"datatype\":\"1\"}]";
	}

	/**
	 * Sorted so the asserts do not depend on the order in which rows were exported.
	 */
	private static List<String> exported(String column) throws Exception {
		List<String> values = FirstDBSource.getInstance().query("SELECT " + column + " FROM EXP_S1U_HTTP WHERE TASKID=?", column,
				new ValueNumber(TASK_ID));
		Collections.sort(values);
		return values;
	}

	/**
	 * ADDTASK runs each inner condition list (an IMSI looked up in Redis, an MSISDN) and exports the
	 * rows tagged with the task id; the same queryid sent again while it runs is refused; DELTASK
	 * deletes the rows.
	 */
	@Test
	public void addTaskExportsRowsAndDelTaskDeletesThem() throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
		try {
			socket.setSoTimeout(60000);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// Two inner lists: IMSI …010 yields /a and /b, and MSISDN …002 yields /c.
			String task = "{\"moduleid\":\"m\",\"queryid\":\"" + QUERY_ID + "\",\"tasktype\":\"3\",\"condition\":["
					+ user("IMSI", "460009001390010") + "," + user("MSISDN", "13900139002") + "]}";
			// the same task on a second connection at once
			Socket again = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
			again.setSoTimeout(60000);
			// Both frames are sent before either reply is read. The two connections race, so the
			// messages are sorted before comparing: one empty, one the duplicate refusal.
			Frames.send(out, 301, task);
			Frames.send(again.getOutputStream(), 301, task);
			Map<?, ?> first = reply(in, 302);
			Map<?, ?> second = reply(new DataInputStream(again.getInputStream()), 302);
			again.close();
			List<String> messages = Arrays.asList(errormsg(first), errormsg(second));
			Collections.sort(messages);
			assertEquals(Arrays.asList("", "任务重复提交"), messages);

			List<String> state = null;
			// Polls up to 120 times at 500 ms (about 60 s) until status starts with "2,".
			for (int i = 0; i < 120; i++) {
				state = SecondDBSource.getInstance().query("SELECT CONCAT_WS(',', status, Progress, EndTime IS NOT NULL) s FROM cfg_query_task WHERE QueryID=?",
						"s", new ValueText(QUERY_ID));
				if (state.get(0).startsWith("2,")) break;
				Thread.sleep(500);
			}
			// Expects status 2, progress 100 and EndTime set.
			assertEquals(Arrays.asList("2,100,1"), state);
			assertEquals(Arrays.asList("/a", "/b", "/c"), exported("URI"));
			assertEquals(Arrays.asList("460009001390010", "460009001390010", "460009001390020"), exported("IMSI"));

			// DELTASK (305) carries only ids and must be answered with 306 before the export rows
			// are checked.
			Frames.send(out, 305, "{\"moduleid\":\"m\",\"queryid\":\"" + QUERY_ID + "\",\"tasktype\":\"3\"}");
			reply(in, 306);
			assertTrue(exported("URI").isEmpty());
		} finally {
			socket.close();
		}
	}

	/**
	 * A reply without errormsg counts as accepted, the same as an empty message.
	 */
	private static String errormsg(Map<?, ?> reply) {
		Object msg = reply.get("errormsg");
		return msg == null ? "" : msg.toString();
	}

	/**
	 * Asserts the reply command and returns the body as a JSON map, or null when the body is
	 * empty.
	 */
	private static Map<?, ?> reply(DataInputStream in, int command) throws Exception {
		Frames.Reply reply = Frames.read(in);
		assertEquals(command, reply.command);
		return reply.json();
	}
}
