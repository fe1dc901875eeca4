package com.obnera.bdp.query.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.MiniHBase;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.rowkey.XdrRowKeyGenerator;
import com.obnera.bdp.load.hbase.HbaseTableTask;
import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.common.RedisManager;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.hbase.control.CelldataRowVersion;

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
import java.util.Calendar;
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
 * The socket query (tasktype 2) of the service as DataService.startup() starts it, on rows of
 * MLTE_S1U_COMMONLOG_F2 (code 52) loaded into the identity and cell tables of a mini HBase cluster,
 * with MSISDN -> IMSI in Redis (127.0.0.1:6379).
 */
public class SocketQueryTest {

	private static final String MSISDN = "13900139001";
	private static final String IMSI = "460009001390010";
	private static final String CELL = "90017";

	private static HBaseTestingUtility util;
	private static String day;
	private static ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void startService() throws Exception {
		util = MiniHBase.start();

		day = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
		HbaseTableTask.main(new String[] {"group1", day});
		// STARTTIME|ENDTIME|IMSI|MSISDN|CITY|CELL_ID|URI
		load(at(10, 0, 1), IMSI, MSISDN, "HZ", CELL, "/a");
		load(at(10, 0, 2), IMSI, MSISDN, "NB", CELL, "/b");
		load(at(10, 0, 3), IMSI, MSISDN, "HZ", CELL, "/c");
		load(at(10, 0, 4), IMSI, MSISDN, "HZ", "90018", "/d");
		load(at(10, 0, 5), "460009001390020", "13900139002", "HZ", CELL, "/e");

		File pairs = new File("target/msisdn-imsi.txt");
		FileWriter writer = new FileWriter(pairs);
		writer.write(IMSI + " " + MSISDN + "\n");
		writer.close();
		RedisManager.main(new String[] {pairs.getPath()});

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

	/**
	 * One record into the identity table (XdrRowKeyGenerator key) and the cell table (the key
	 * CelldataRowVersion scans: cell, hour of the period, time, ctl version), f0:"0" = [0][line].
	 */
	private static void load(long time, String imsi, String msisdn, String city, String cell, String uri) throws Exception {
		CtlMsg ctl = CtlMsg.getLatestCtlMsg("52");
		String sep = new String(ctl.fieldSep);
		String line = time + sep + (time + 1000) + sep + imsi + sep + msisdn + sep + city + sep + cell + sep + uri;
		byte[] value = Bytes.add(new byte[] {0}, Bytes.toBytes(line));
		String hms = new SimpleDateFormat("HHmmssSSS").format(time);

		byte[] row = new XdrRowKeyGenerator().getRowKey(imsi, msisdn, hms, "52", ctl.version.v).clone();
		put(VersionSwitcher.getDataHtableName(time, "52", HTableType.IDENTITY), row, value);

		byte[] cellRow = Bytes.add(CelldataRowVersion.V2.getScanCellRange("52", cell, hms.substring(0, 2) + "00", hms),
				new byte[] {(byte) ctl.version.v}, Bytes.toBytes(hms + "0000"));
		put(VersionSwitcher.getDataHtableName(time, "52", HTableType.CELL), cellRow, value);
	}

	private static void put(String table, byte[] row, byte[] value) throws Exception {
		HTable htable = new HTable(util.getConfiguration(), table);
		Put put = new Put(row);
		put.add(ClusterConstant.COMPLEX_FAMILY_BYTES, ClusterConstant.COMPLEX_COLUMN_BYTES, value);
		htable.put(put);
		htable.close();
	}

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

	private static String query(String queryid, String datanum, String condition) {
		return "{\"moduleid\":\"m\",\"queryid\":\"" + queryid + "\",\"tasktype\":\"2\",\"datanum\":\"" + datanum
				+ "\",\"table\":\"52\",\"fields\":\"URI,MSISDN,STARTTIME\",\"condition\":" + condition + "}";
	}

	@Test
	public void queryPagesStopsAndQueriesCells() throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
		try {
			socket.setSoTimeout(60000);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String msisdnCity = "{\"field\":\"MSISDN\",\"logic\":\"0\",\"value\":\"" + MSISDN + "\",\"datatype\":\"1\"},"
					+ "{\"field\":\"CITY\",\"logic\":\"0\",\"value\":\"HZ\",\"datatype\":\"1\"}";

			// three rows match: a page of two, then GETDATA gives the third and END
			send(out, 102, query("q1", "2", conditions(msisdnCity)));
			assertEquals(103, reply(in).command);
			Reply page = reply(in);
			assertEquals(107, page.command);
			assertEquals(2, rows(page).size());
			send(out, 106, "{\"moduleid\":\"m\",\"queryid\":\"q1\",\"tasktype\":\"2\"}");
			page = reply(in);
			assertEquals(107, page.command);
			List<List<String>> all = new ArrayList<>(rows(page));
			assertEquals(201, reply(in).command);
			assertEquals(Arrays.asList("/d", MSISDN, String.valueOf(at(10, 0, 4))), all.get(0));

			// QUERYSTOP clears the session, and GETDATA after it finds no query
			send(out, 102, query("q2", "1", conditions(msisdnCity)));
			assertEquals(103, reply(in).command);
			assertEquals(107, reply(in).command);
			send(out, 104, "{\"moduleid\":\"m\",\"queryid\":\"q2\",\"tasktype\":\"2\"}");
			assertEquals(105, reply(in).command);
			send(out, 106, "{\"moduleid\":\"m\",\"queryid\":\"q2\",\"tasktype\":\"2\"}");
			Reply gone = reply(in);
			assertEquals(107, gone.command);
			assertEquals("查询失效", gone.body.get("errormsg"));

			// a CELL_ID condition reads the cell table: every user's rows of that cell
			send(out, 102, query("q3", "100", conditions("{\"field\":\"CELL_ID\",\"logic\":\"0\",\"value\":\"" + CELL + "\",\"datatype\":\"1\"}")));
			assertEquals(103, reply(in).command);
			page = reply(in);
			assertEquals(201, reply(in).command);
			List<String> uris = new ArrayList<>();
			for (List<String> row : rows(page)) {
				uris.add(row.get(0));
			}
			java.util.Collections.sort(uris);
			assertEquals(Arrays.asList("/a", "/b", "/c", "/e"), uris);

			// without STARTTIME the query is answered with an error
			send(out, 102, query("q4", "10", "[{\"field\":\"MSISDN\",\"logic\":\"0\",\"value\":\"" + MSISDN + "\",\"datatype\":\"1\"}]"));
			Reply error = reply(in);
			assertEquals(103, error.command);
			assertTrue(String.valueOf(error.body.get("errormsg")), !"".equals(error.body.get("errormsg")));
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
		String sql = "select uri,msisdn,starttime from mlte_s1u_commonlog_f2 where starttime >= '" + f.format(at(0, 0, 0))
				+ "' and endtime <= '" + f.format(at(23, 59, 59)) + "' and msisdn = '" + MSISDN + "' and city = 'HZ'";
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
		try {
			socket.setSoTimeout(60000);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			send(out, 102, "{\"moduleid\":\"m\",\"queryid\":\"s1\",\"tasktype\":\"2\",\"sql\":\""
					+ Base64.getEncoder().encodeToString(sql.getBytes()) + "\"}");
			Reply page = reply(in);
			assertEquals(107, page.command);
			assertEquals(Arrays.asList("/a", MSISDN, String.valueOf(at(10, 0, 1))), rows(page).get(0));
			assertEquals(3, rows(page).size());
		} finally {
			socket.close();
		}
	}

	static class Reply {
		int command;
		Map<?, ?> body;
	}

	@SuppressWarnings("unchecked")
	private static List<List<String>> rows(Reply reply) {
		return (List<List<String>>) reply.body.get("data");
	}

	private static void send(OutputStream out, int command, String json) throws Exception {
		byte[] body = json.getBytes();
		byte[] frame = new byte[12 + body.length];
		BytesUtils.intToByteArray(command, frame, 0);
		BytesUtils.intToByteArray(body.length, frame, 4);
		BytesUtils.intToByteArray(command ^ body.length, frame, 8);
		System.arraycopy(body, 0, frame, 12, body.length);
		out.write(frame);
		out.flush();
	}

	private static Reply reply(DataInputStream in) throws Exception {
		byte[] header = new byte[12];
		in.readFully(header);
		Reply reply = new Reply();
		reply.command = BytesUtils.byteArrayToInt(header, 0);
		byte[] body = new byte[BytesUtils.byteArrayToInt(header, 4)];
		in.readFully(body);
		System.out.println("reply " + reply.command + " " + new String(body));
		reply.body = body.length > 0 ? mapper.readValue(body, Map.class) : null;
		return reply;
	}
}
