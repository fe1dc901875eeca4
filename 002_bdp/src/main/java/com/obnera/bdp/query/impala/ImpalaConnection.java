/*
 * Wraps a pooled connection point so callers run SQL through one reusable handle that keeps at
 * most one open statement. Each execute method rejects use after close, closes the previous
 * statement, then creates a fresh one from the point. Closing the handle returns the point to its
 * pool.
 */
package com.obnera.bdp.query.impala;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class ImpalaConnection {
	private ImpalaConnectionPoint connectionPoint;
	private boolean closed;
	private Statement statement;
	
	public ImpalaConnection(ImpalaConnectionPoint connectionPoint) {
		this.connectionPoint = connectionPoint;
	}
	
	public ResultSet executeQuery(String sql) throws SQLException {
		if(closed) {
			throw new SQLException("connection is closed");
		}
		
		// Closing the prior statement also closes its result set, so a result set from an earlier
		// call becomes unusable as soon as any execute method runs again.
		if(statement != null) {
			statement.close();
		}
		
		statement = connectionPoint.createStatement();
		
		return statement.executeQuery(sql);
	}
	
	public boolean execute(String sql) throws SQLException {
		if(closed) {
			throw new SQLException("connection is closed");
		}
		
		if(statement != null) {
			statement.close();
		}
		
		statement = connectionPoint.createStatement();
		
		return statement.execute(sql);
	}
	
	public int executeUpdate(String sql) throws SQLException {
		if(closed) {
			throw new SQLException("connection is closed");
		}
		
		if(statement != null) {
			statement.close();
		}
		
		statement = connectionPoint.createStatement();
		
		return statement.executeUpdate(sql);
	}
	
	public boolean isClosed() throws SQLException {
		return this.closed;
	}
	
	/**
	 * The flag is set first so later calls fail even if closing the statement throws, and the
	 * finally block still hands the point back.
	 */
	public void close() throws SQLException {
		this.closed = true;
		
		try {
			if(statement != null){
				this.statement.close();
			}
		}
		finally {
			this.connectionPoint.close();
		}
	}
	
	public static void main(String[] args) throws Exception {
		ImpalaConnection conn = null;
		
		try {
			conn = ImpalaSource.getConnection("xdr");
			
			ResultSet rs = conn.executeQuery("SELECT * FROM xdr.mlte_s1u_httplog_f2");
			ResultSetMetaData mrs = rs.getMetaData();
			
			System.out.println(mrs.getColumnCount()+" "+mrs.getColumnName(1));
		}
		finally {
			if(conn != null) {
				conn.close();
			}
		}
	}
	
}
