package com.obnera.bdp.query.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.MiniHBase;
import com.obnera.bdp.common.condition.ValueNumber;
import com.obnera.bdp.common.condition.ValueText;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.rowkey.XdrRowKeyGenerator;
import com.obnera.bdp.load.hbase.HbaseTableTask;
import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.common.FirstDBSource;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.common.RedisManager;
import com.obnera.bdp.query.common.SecondDBSource;
import com.obnera.bdp.query.common.VersionSwitcher;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The background export (MSG_ADDTASK / MSG_DELTASK) of the service as DataService.startup() starts
 * it: records of table 31 in a mini HBase cluster, IMSI -> MSISDN in Redis (127.0.0.1:6379), task
 * row and export table EXP_S1U_HTTP in MariaDB (db_1/db_2.properties, started by .ci/run).
 */
public class MigrateTaskTest {

	private static final String QUERY_ID = "bg-test-1";
	private static final long TASK_ID = 9001;

	private static HBaseTestingUtility util;

	@BeforeClass
	public static void startService() throws Exception {
		util = MiniHBase.start();
		HbaseTableTask.main(new String[] {"group1", new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis())});

		load(at(10, 0, 1), "460009001390010", "13900139001", "/a");
		load(at(10, 0, 2), "460009001390010", "13900139001", "/b");
		load(at(10, 0, 3), "460009001390020", "13900139002", "/c");
		load(at(10, 0, 4), "460009001390030", "13900139003", "/d");

		File pairs = new File("target/msisdn-imsi-migrate.txt");
		FileWriter writer = new FileWriter(pairs);
		writer.write("460009001390010 13900139001\n");
		writer.close();
		RedisManager.main(new String[] {pairs.getPath()});

		SecondDBSource.getInstance().update("DELETE FROM cfg_query_task WHERE QueryID=?", new ValueText(QUERY_ID));
		FirstDBSource.getInstance().update("DELETE FROM EXP_S1U_HTTP WHERE TASKID=?", new ValueNumber(TASK_ID));
		SecondDBSource.getInstance().update("INSERT INTO cfg_query_task (QueryID, TaskID, status, Progress) VALUES (?,?,?,?)",
				new ValueText(QUERY_ID), new ValueNumber(TASK_ID), new ValueNumber(0L), new ValueNumber(0L));

		DataService.startup();
	}

	private static long at(int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** One record (STARTTIME|ENDTIME|IMSI|MSISDN|CITY|CELL_ID|URI) into the identity table of 31. */
	private static void load(long time, String imsi, String msisdn, String uri) throws Exception {
		CtlMsg ctl = CtlMsg.getLatestCtlMsg("31");
		String sep = new String(ctl.fieldSep);
		String line = time + sep + (time + 1000) + sep + imsi + sep + msisdn + sep + "HZ" + sep + "90017" + sep + uri;
		String hms = new SimpleDateFormat("HHmmssSSS").format(time);
		HTable table = new HTable(util.getConfiguration(), VersionSwitcher.getDataHtableName(time, "31", HTableType.IDENTITY));
		Put put = new Put(new XdrRowKeyGenerator().getRowKey(imsi, msisdn, hms, "31", ctl.version.v).clone());
		put.add(ClusterConstant.COMPLEX_FAMILY_BYTES, ClusterConstant.COMPLEX_COLUMN_BYTES, Bytes.add(new byte[] {0}, Bytes.toBytes(line)));
		table.put(put);
		table.close();
	}

	private static String user(String field, String value) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return "[{\"field\":\"STARTTIME\",\"logic\":\"4\",\"value\":\"" + f.format(at(0, 0, 0)) + "\",\"datatype\":\"0\"},"
				+ "{\"field\":\"ENDTIME\",\"logic\":\"3\",\"value\":\"" + f.format(at(23, 59, 59)) + "\",\"datatype\":\"0\"},"
				+ "{\"field\":\"" + field + "\",\"logic\":\"0\",\"value\":\"" + value + "\",\"datatype\":\"1\"}]";
	}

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
			String task = "{\"moduleid\":\"m\",\"queryid\":\"" + QUERY_ID + "\",\"tasktype\":\"3\",\"condition\":["
					+ user("IMSI", "460009001390010") + "," + user("MSISDN", "13900139002") + "]}";
			// the same task on a second connection at once
			Socket again = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
			again.setSoTimeout(60000);
			out.write(frame(301, task));
			out.flush();
			again.getOutputStream().write(frame(301, task));
			Map<?, ?> first = reply(in, 302);
			Map<?, ?> second = reply(new DataInputStream(again.getInputStream()), 302);
			again.close();
			List<String> messages = Arrays.asList(errormsg(first), errormsg(second));
			Collections.sort(messages);
			assertEquals(Arrays.asList("", "任务重复提交"), messages);

			List<String> state = null;
			for (int i = 0; i < 120; i++) {
				state = SecondDBSource.getInstance().query("SELECT CONCAT_WS(',', status, Progress, EndTime IS NOT NULL) s FROM cfg_query_task WHERE QueryID=?",
						"s", new ValueText(QUERY_ID));
				if (state.get(0).startsWith("2,")) break;
				Thread.sleep(500);
			}
			assertEquals(Arrays.asList("2,100,1"), state);
			assertEquals(Arrays.asList("/a", "/b", "/c"), exported("URI"));
			assertEquals(Arrays.asList("460009001390010", "460009001390010", "460009001390020"), exported("IMSI"));

			out.write(frame(305, "{\"moduleid\":\"m\",\"queryid\":\"" + QUERY_ID + "\",\"tasktype\":\"3\"}"));
			out.flush();
			reply(in, 306);
			assertTrue(exported("URI").isEmpty());
		} finally {
			socket.close();
		}
	}

	private static String errormsg(Map<?, ?> reply) {
		Object msg = reply.get("errormsg");
		return msg == null ? "" : msg.toString();
	}

	private static byte[] frame(int command, String json) {
		byte[] body = json.getBytes();
		byte[] frame = new byte[12 + body.length];
		BytesUtils.intToByteArray(command, frame, 0);
		BytesUtils.intToByteArray(body.length, frame, 4);
		BytesUtils.intToByteArray(command ^ body.length, frame, 8);
		System.arraycopy(body, 0, frame, 12, body.length);
		return frame;
	}

	private static Map<?, ?> reply(DataInputStream in, int command) throws Exception {
		byte[] header = new byte[12];
		in.readFully(header);
		assertEquals(command, BytesUtils.byteArrayToInt(header, 0));
		byte[] body = new byte[BytesUtils.byteArrayToInt(header, 4)];
		in.readFully(body);
		return new ObjectMapper().readValue(body, Map.class);
	}
}
