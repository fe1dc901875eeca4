/*
 * Seeds one table code and two control-file versions for BDP_TEST in the configuration database,
 * then checks that BizTable and CtlMsg resolve them from there. The class setup runs once before
 * the test reads anything, so the flag and the rows are in place before the first lookup. Rows
 * left by earlier runs are deleted first, so exactly one mapping and two versions exist when the
 * assertions count them.
 */
package com.obnera.bdp.common.persistent;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obnera.bdp.common.config.CommonEnv;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.CtlMsg;

/**
 * With jdbcConfigEnabled=true (set here, as commonConf.properties would) BizTable reads the table codes and
 * CtlMsg the control files from MariaDB (stubs/mariadb.sh, schema 002_bdp/conf/sql/schema.sql); the newest version wins.
 */
public class JdbcConfigProxyTest {

	/**
	 * Control-file template: %d becomes the version and %s adds column lines. Version 1 yields
	 * START_TIME, MSISDN, IMSI and version 2 adds CELL, so the parsed heads show which version was
	 * picked.
	 */
	static final String CTL = "LOAD DATA\nINFILE *\nINTO TABLE BDP_TEST_V%d\nFIELDS TERMINATED BY X'7C'\n(\n START_TIME CHAR,\n MSISDN CHAR,\n IMSI CHAR%s\n)\n";

	@BeforeClass
	public static void rows() throws Exception {
		CommonEnv.jdbcConfigEnabled = true;
		try (Connection c = DriverManager.getConnection(CommonEnv.jdbcDatabaseUrl, CommonEnv.jdbcDatabaseUsername, CommonEnv.jdbcDatabasePassword)) {
			// Deleting before inserting keeps reruns repeatable; otherwise a second t99 row and
			// extra versions would pile up and the count of two would fail.
			try (PreparedStatement del = c.prepareStatement("DELETE FROM metadata_table_map WHERE table_code = ?")) {
				del.setString(1, "t99");
				del.executeUpdate();
			}
			try (PreparedStatement del = c.prepareStatement("DELETE FROM metadata_ctl_map WHERE table_name = ?")) {
				del.setString(1, "BDP_TEST");
				del.executeUpdate();
			}
			// The code and name are stored in lower case, yet the test looks up BDP_TEST and
			// expects T99, so lookups must match regardless of case and return upper case.
			try (PreparedStatement ins = c.prepareStatement("INSERT INTO metadata_table_map (table_code, table_name) VALUES (?, ?)")) {
				ins.setString(1, "t99");
				ins.setString(2, "bdp_test");
				ins.executeUpdate();
			}
			try (PreparedStatement ins = c.prepareStatement("INSERT INTO metadata_ctl_map (table_name, version, ctl_content, category, time_granularity) VALUES (?, ?, ?, ?, ?)")) {
				for (int v = 1; v <= 2; v++) {
					ins.setString(1, "BDP_TEST");
					ins.setInt(2, v);
					ins.setString(3, String.format(CTL, v, v == 2 ? ",\n CELL CHAR" : ""));
					ins.setString(4, "xdr");
					ins.setInt(5, 0);
					ins.executeUpdate();
				}
			}
		}
	}

	@Test
	public void tablesAndCtlsFromDatabase() throws Exception {
		assertEquals("T99", BizTable.getCodeByName("BDP_TEST"));
		CtlMsg ctl = CtlMsg.getLatestCtlMsg("T99");
		// Version 2 wins over version 1, and its four heads show the newer content was parsed,
		// while getAllCtlMsg still returns both.
		assertEquals(2, ctl.version.v);
		assertEquals(Arrays.asList("START_TIME", "MSISDN", "IMSI", "CELL"), ctl.heads);
		assertEquals(2, CtlMsg.getAllCtlMsg("T99").size());
		assertEquals("|", new String(ctl.fieldSep));
	}
}
