/*
 * Stand-in for the Spark side of the query service; not part of the project. The Spark side is a
 * program on the Spark cluster, a cluster engine that is not rebuilt here. Like it, this connects to
 * the service's spark.connection.port on 127.0.0.1 (again and again while the service is away), reads
 * one JSON request per line (table, startTime, endTime, sql in base64, queryId, startRow, limit), runs
 * the SQL from startRow for limit rows on the HiveServer2 stand-in over hive2 JDBC and answers one
 * JSON line per request: queryId, error (the SQL error, if any), takeTime (s) and rows, a list of
 * {column: base64 value}. Hive reports a column as table.column in lower case; the answer names it
 * as the ctl files do (upper case).
 * Run with the classpath of 002_bdp (hive-jdbc, jackson):
 *   java -cp <classpath> stubs/spark/SparkSide.java PORT [JDBC_URL]
 * JDBC_URL defaults to jdbc:hive2://127.0.0.1:21050/;auth=noSasl (database default).
 */
package stubs.spark;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class SparkSide {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		final String url = args.length > 1 ? args[1] : "jdbc:hive2://127.0.0.1:21050/;auth=noSasl";
		Class.forName("org.apache.hive.jdbc.HiveDriver");
		while (true) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				System.out.println("connected to the query service on 127.0.0.1:" + port);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				final PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					final Map<?, ?> request = mapper.readValue(line, Map.class);
					new Thread(() -> answer(request, url, out)).start();
				}
				System.out.println("query service closed the connection");
			} catch (IOException e) {
				// not listening yet, or gone: try again
			}
			Thread.sleep(1000);
		}
	}

	private static void answer(Map<?, ?> request, String url, PrintWriter out) {
		long start = System.currentTimeMillis();
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("queryId", request.get("queryId"));
		String sql = new String(Base64.getMimeDecoder().decode((String) request.get("sql")), StandardCharsets.UTF_8)
				+ " limit " + ((Number) request.get("limit")).longValue() + " offset " + ((Number) request.get("startRow")).longValue();
		System.out.println(request.get("queryId") + " " + sql);
		try (Connection conn = DriverManager.getConnection(url);
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, String>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, String> row = new LinkedHashMap<>();
				for (int c = 1; c <= md.getColumnCount(); c++) {
					String name = md.getColumnLabel(c);
					String value = rs.getString(c);
					row.put(name.substring(name.lastIndexOf('.') + 1).toUpperCase(),
							value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
				}
				rows.add(row);
			}
			response.put("rows", rows);
		} catch (SQLException e) {
			response.put("error", e.getMessage());
		}
		response.put("takeTime", (System.currentTimeMillis() - start) / 1000.0);
		try {
			String json = mapper.writeValueAsString(response);
			synchronized (out) {
				out.println(json);
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
