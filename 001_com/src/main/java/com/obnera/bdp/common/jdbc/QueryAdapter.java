package com.obnera.bdp.common.jdbc;

import java.sql.ResultSet;
import java.util.List;

/**
 * A query for DatabaseProxy: the SQL to run and how its rows become objects.
 */
public interface QueryAdapter<T> {

	String getSQL();

	List<T> query(ResultSet rs);
}
