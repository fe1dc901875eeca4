/*
 * Holds one JDBC connection and its URL for a pooling source; statements come straight from the
 * held connection, and closing hands this point back to the source instead of closing the JDBC
 * connection.
 */
package com.obnera.bdp.query.impala;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ImpalaConnectionPoint {
	private String jdbcUrl;
	private Connection connection;
	
	public ImpalaConnectionPoint(String jdbcUrl, Connection connection) {
		this.jdbcUrl = jdbcUrl;
		this.connection = connection;
	}
	
	protected String getJdbcUrl() {
		return this.jdbcUrl;
	}
	
	protected Statement createStatement() throws SQLException {
		return this.connection.createStatement();
	}
	
	protected boolean isClosed() throws SQLException {
		return this.connection.isClosed();
	}
	
	/**
	 * 将当前连接点放回到池子中
	 * 
	 * @throws SQLException if there is any problem
	 */
	protected void close() throws SQLException {
		ImpalaSource.putConnection(this);
	}
	
}
