package com.obnera.bdp.query.impala;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test host for the Impala tests: the HiveServer2 stand-in (stubs/hiveserver2) on 127.0.0.1:21050,
 * started here with its run.sh when .ci/run has not started it already.
 */
public class ImpalaTestHost {

	public static final String URL = "jdbc:hive2://127.0.0.1:21050/;auth=noSasl";

	private static boolean startedHere;

	public static synchronized void start() throws Exception {
		if (listening()) return;
		Process p = new ProcessBuilder("bash", "../stubs/hiveserver2/run.sh", "start").inheritIO().start();
		if (p.waitFor() != 0 || !listening()) throw new IllegalStateException("HiveServer2 stand-in did not start");
		startedHere = true;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					new ProcessBuilder("bash", "../stubs/hiveserver2/run.sh", "stop").start().waitFor();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static boolean listening() {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress("127.0.0.1", 21050), 1000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try { s.close(); } catch (IOException e) { }
		}
	}

	public static Connection connect() throws Exception {
		Class.forName("org.apache.hive.jdbc.HiveDriver");
		return DriverManager.getConnection(URL);
	}

	/** Runs statements and returns the first column of the last one's rows. */
	public static List<String> sql(String... statements) throws Exception {
		List<String> rows = new ArrayList<>();
		Connection conn = connect();
		try {
			Statement st = conn.createStatement();
			for (String s : statements) {
				rows.clear();
				if (st.execute(s)) {
					ResultSet rs = st.getResultSet();
					while (rs.next()) rows.add(rs.getString(1) == null ? null : rs.getString(1).trim());
					rs.close();
				}
			}
		} finally {
			conn.close();
		}
		return rows;
	}

	/** The stand-in's folder of a database, as its metastore reports it. */
	public static File databaseDir(String database) throws Exception {
		Connection conn = connect();
		try {
			ResultSet rs = conn.createStatement().executeQuery("describe database " + database);
			rs.next();
			return new File(new java.net.URI(rs.getString(3)));
		} finally {
			conn.close();
		}
	}

	/**
	 * The tools look for table and partition folders under /user/hive/warehouse/<db>.db on the
	 * default file system (HDFS on the cluster). A class loader whose core-site.xml mounts that path
	 * onto the stand-in's database folder (viewfs), found before the test classpath's, is set as the context loader, which Hadoop's
	 * Configuration reads its resources through; the previous loader is returned.
	 */
	public static ClassLoader mountWarehouse(String database, File work) throws Exception {
		work.mkdirs();
		String xml = "<configuration>"
				+ "<property><name>fs.defaultFS</name><value>viewfs:///</value></property>"
				+ "<property><name>fs.viewfs.mounttable.default.link./user/hive/warehouse/" + database + ".db</name>"
				+ "<value>" + databaseDir(database).toURI() + "</value></property>"
				+ "</configuration>";
		FileOutputStream out = new FileOutputStream(new File(work, "core-site.xml"));
		out.write(xml.getBytes("UTF-8"));
		out.close();
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// this core-site.xml before the one of the test classpath
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { work.toURI().toURL() }, previous) {
			@Override
			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		});
		return previous;
	}
}
