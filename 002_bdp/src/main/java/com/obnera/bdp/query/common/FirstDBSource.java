/*
 * An eagerly created singleton DBSource whose pool comes from db_1.properties; main runs one
 * sample query and prints its MEMO column.
 */
package com.obnera.bdp.query.common;

import java.util.List;

public class FirstDBSource extends DBSource{
	
	private static FirstDBSource instance = new FirstDBSource();
	
	private FirstDBSource() {
		super("db_1.properties");
	}
	
	public static FirstDBSource getInstance() {
		return instance;
	}

	public static void main(String[] args) throws Exception {
		String sql = "select * from cfg_devicemap where DEVICEID in('685964')";
		FirstDBSource db = FirstDBSource.getInstance();
		List<String> list = db.query(sql, "MEMO");
		System.out.println(list);
	}
}
