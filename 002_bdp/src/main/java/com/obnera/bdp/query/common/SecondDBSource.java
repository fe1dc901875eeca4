/*
 * An eagerly created singleton DBSource whose pool comes from db_2.properties; main runs a sample
 * query with one bound text value and prints the TaskID values it returns.
 */
package com.obnera.bdp.query.common;

import com.obnera.bdp.common.condition.ValueText;

import java.util.List;

public class SecondDBSource extends DBSource {

	private static SecondDBSource instance = new SecondDBSource();

	private SecondDBSource() {
		super("db_2.properties");
	}

	public static SecondDBSource getInstance() {
		return instance;
	}

	public static void main(String[] args) throws Exception {
		String sql = "SELECT TaskID FROM cfg_query_task WHERE QueryID=?";
		List<String> taskIds = getInstance().query(sql, "TaskID", new ValueText("20151021100554778"));
		System.out.println(taskIds);
	}
}
