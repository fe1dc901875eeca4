package com.obnera.bdp.query.model;

import java.util.List;

/**
 * 查询结果<br>
 * The rows found, or the error that ended the query.
 */
public class QueryResult<T> {
	private List<T> rows;
	private Exception error;

	public List<T> getRows() {
		return rows;
	}

	public void setRows(List<T> rows) {
		this.rows = rows;
	}

	public Exception getError() {
		return error;
	}

	public void setError(Exception error) {
		this.error = error;
	}
}
