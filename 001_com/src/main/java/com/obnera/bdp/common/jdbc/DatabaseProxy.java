package com.obnera.bdp.common.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs queries on one JDBC database, a connection per query.
 */
public class DatabaseProxy {

	private static final Log log = LogFactory.getLog(DatabaseProxy.class);

	private final String url;
	private final String username;
	private final String password;

	private DatabaseProxy(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/**
	 * Loads the driver class and returns a proxy for the database at url.
	 */
	public static DatabaseProxy getProxy(String driverClass, String url, String username, String password) throws ClassNotFoundException {
		Class.forName(driverClass);
		return new DatabaseProxy(url, username, password);
	}

	/**
	 * Runs the adapter's SQL and hands the result set to the adapter. Returns null when the query
	 * fails; the error is logged.
	 */
	public <T> List<T> query(QueryAdapter<T> adapter) {
		try (Connection conn = DriverManager.getConnection(url, username, password);
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(adapter.getSQL())) {
			return adapter.query(rs);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
