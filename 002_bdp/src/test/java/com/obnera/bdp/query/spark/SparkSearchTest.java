package com.obnera.bdp.query.spark;

import static org.junit.Assert.assertEquals;

import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.impala.ImpalaTestHost;
import com.obnera.bdp.query.service.Frames;
import com.obnera.bdp.query.service.SocketMainReactor;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A socket MSG_QUERY on MLTE_S1U_DNS_F2, which the test config enables for Spark only (QuerySchema
 * step 5). The service hands the SQL to the Spark side, here the stand-in stubs/spark/SparkSide.java
 * started as its own program, which runs it on the HiveServer2 stand-in.
 */
public class SparkSearchTest {

	private static final String DAY = new DateTime().minusDays(1).toString("yyyy-MM-dd");

	private static Process sparkSide;

	@BeforeClass
	public static void start() throws Exception {
		ImpalaTestHost.start();
		ImpalaTestHost.sql("drop table if exists MLTE_S1U_DNS_F2", "create table MLTE_S1U_DNS_F2"
				+ " (STARTTIME bigint, ENDTIME bigint, MSISDN string, CITY string, HOST string) partitioned by (day string, minute string)");
		Connection conn = ImpalaTestHost.connect();
		try {
			PreparedStatement ps = conn.prepareStatement("insert into MLTE_S1U_DNS_F2 partition (day=?, minute=?)"
					+ " values (?,?,?,?,?), (?,?,?,?,?), (?,?,?,?,?), (?,?,?,?,?), (?,?,?,?,?), (?,?,?,?,?)");
			ps.setString(1, DAY.replace("-", ""));
			ps.setString(2, "1200");
			String[][] rows = { { "12:01", "a", "10314" }, { "12:02", "b", "10314" }, { "12:03", "x", "10318" },
					{ "12:04", "c", "10314" }, { "12:05", "d", "10314" }, { "12:06", "e", "10314" } };
			int i = 3;
			for (String[] r : rows) {
				long time = DateTime.parse(DAY + "T" + r[0]).getMillis();
				ps.setLong(i++, time);
				ps.setLong(i++, time);
				ps.setString(i++, "1380000000" + r[1]);
				ps.setString(i++, r[2]);
				ps.setString(i++, r[1] + ".example.com");
			}
			ps.execute();
		} finally {
			conn.close();
		}
		SparkAdapter.getInstance().startupConnection();
		SocketMainReactor.startup();
		startSparkSide();
	}

	/** Starts the stand-in as its own program and waits until it has connected. */
	private static void startSparkSide() throws Exception {
		File log = new File("target/spark-side.log");
		sparkSide = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"../stubs/spark/SparkSide.java", String.valueOf(SparkConstant.LOCAL_CONNECTION_PORT))
				.redirectErrorStream(true).redirectOutput(log).start();
		for (int k = 0; k < 60 && !new String(Files.readAllBytes(log.toPath())).contains("connected"); k++) {
			Thread.sleep(1000);
		}
		Thread.sleep(1000);
	}

	@AfterClass
	public static void stop() {
		sparkSide.destroy();
	}

	/**
	 * The rows the SQL selects (city 10314), two a page as datanum asks: 103 acknowledges, each 107
	 * carries a page and GETDATA asks for the next (the Spark side gets startRow 0, 2, 4), 201 ends.
	 */
	@Test
	public void queryPagesRowsFromTheSparkSide() throws Exception {
		assertEquals(pages(), query("SPARK1"));
	}

	/** A Spark side that went away and connected again gets the next query's requests and answers them. */
	@Test
	public void sparkSideReconnects() throws Exception {
		sparkSide.destroy();
		sparkSide.waitFor();
		startSparkSide();
		assertEquals(pages(), query("SPARK3"));
	}

	private static String pages() {
		StringBuilder rows = new StringBuilder("[103, ");
		for (String r : new String[] { "1a,2b", "4c,5d", "6e" }) {
			rows.append("[");
			for (String v : r.split(",")) {
				rows.append("[\"").append(DateTime.parse(DAY + "T12:0" + v.charAt(0)).getMillis()).append("\",\"1380000000")
						.append(v.charAt(1)).append("\",\"").append(v.charAt(1)).append(".example.com\"],");
			}
			rows.setLength(rows.length() - 1);
			rows.append("], ");
		}
		return rows.append("201]").toString();
	}

	/** An SQL error on the Spark side (here: the table is gone) comes back as the query's error. */
	@Test
	public void sqlErrorComesBackAsTheQueryError() throws Exception {
		ImpalaTestHost.sql("alter table MLTE_S1U_DNS_F2 rename to MLTE_S1U_DNS_GONE");
		try {
			assertEquals("[103, 查询异常]", query("SPARK2"));
		} finally {
			ImpalaTestHost.sql("alter table MLTE_S1U_DNS_GONE rename to MLTE_S1U_DNS_F2");
		}
	}

	/** The replies in short: the command, the rows of a 107, the errormsg of an error reply. */
	private static String query(String queryid) throws Exception {
		String body = "{\"moduleid\":\"2304\",\"queryid\":\"" + queryid + "\",\"tasktype\":\"2\",\"datanum\":\"2\","
				+ "\"table\":\"51\",\"fields\":\"STARTTIME,MSISDN,HOST\",\"condition\":["
				+ "{\"datatype\":0,\"field\":\"STARTTIME\",\"logic\":4,\"value\":\"" + DAY + " 12:00:00\"},"
				+ "{\"datatype\":0,\"field\":\"ENDTIME\",\"logic\":1,\"value\":\"" + DAY + " 12:10:00\"},"
				+ "{\"datatype\":1,\"field\":\"CITY\",\"logic\":0,\"value\":\"10314\"}]}";
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
		try {
			socket.setSoTimeout(120000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			Frames.send(socket.getOutputStream(), 102, body);
			List<Object> replies = new ArrayList<>();
			for (int k = 0; k < 8; k++) {
				String[] reply = Frames.read(in).toString().split(" ", 2);
				Map<?, ?> data = new ObjectMapper().readValue(reply[1], Map.class);
				if (data.get("errormsg") != null && !"".equals(data.get("errormsg"))) {
					replies.add(data.get("errormsg"));
					break;
				}
				if (reply[0].equals("107")) {
					replies.add(new ObjectMapper().writeValueAsString(data.get("data")));
					Frames.send(socket.getOutputStream(), 106, "{\"moduleid\":\"2304\",\"queryid\":\"" + queryid + "\",\"tasktype\":\"2\",\"datanum\":\"2\"}");
				} else {
					replies.add(reply[0]);
					if (reply[0].equals("201")) break;
				}
			}
			return replies.toString();
		} finally {
			socket.close();
		}
	}
}
