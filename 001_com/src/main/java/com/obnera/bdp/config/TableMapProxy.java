/*
 * Reads every business table code and name from metadata_table_map through a DatabaseProxy built
 * from the JDBC settings given to the constructor. Each query call runs the SELECT again and maps
 * each row to a TableMapItem.
 */
package com.obnera.bdp.config;

import com.obnera.bdp.common.jdbc.DatabaseProxy;
import com.obnera.bdp.common.jdbc.QueryAdapter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the business table codes and names from the table metadata_table_map (table_code,
 * table_name), the database form of tableCode.properties.
 */
public class TableMapProxy {

	private static final String DB_TABLE_MAP = "metadata_table_map";

	private final DatabaseProxy dbProxy;

	/**
	 * ClassNotFoundException is declared here because DatabaseProxy.getProxy declares it.
	 */
	public TableMapProxy(String driverClass, String url, String username, String password) throws ClassNotFoundException {
		dbProxy = DatabaseProxy.getProxy(driverClass, url, username, password);
	}

	/**
	 * Returns null when the query fails.
	 */
	public List<TableMapItem> query() {
		return dbProxy.query(new QueryAdapter<TableMapItem>() {
			@Override
			public String getSQL() {
				// No ORDER BY, so the items come in whatever order the database returns the rows.
				return "SELECT table_code,table_name from " + DB_TABLE_MAP;
			}

			@Override
			public List<TableMapItem> query(ResultSet rs) {
				List<TableMapItem> list = new ArrayList<TableMapItem>();
				try {
					while (rs.next()) {
						// A SQL NULL in either column gives an item with a null code or name;
						// nothing is skipped or checked.
						list.add(new TableMapItem(rs.getString("table_code"), rs.getString("table_name")));
					}
				} catch (SQLException e) {
					// The adapter method declares no checked exception, so a read failure is
					// wrapped as unchecked to leave it.
					throw new RuntimeException(e);
				}
				return list;
			}
		});
	}
}
