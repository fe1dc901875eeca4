/*
 * Builds an identity row key for table 12, ctl version 3 with XdrRowKeyGenerator and reads it back
 * through XdataRowVersion.V2. The first case has both IMSI and MSISDN and the key must carry the
 * MSISDN; the second has only IMSI and falls back to it. Each case checks that the key's first 14
 * bytes equal the identity scan prefix, and checks the high nibble of byte 14.
 */
package com.obnera.bdp.query.hbase.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.CtlVersion;
import com.obnera.bdp.common.ctl.RichCtlConfig;
import com.obnera.bdp.common.rowkey.XdrRowKeyGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The loader's identity row key (XdrRowKeyGenerator) read back by the query side
 * (XdataRowVersion.V2): tab, identity, time and ctl version.
 */
public class XdrRowKeyTest {

	/**
	 * Gives every generated key table code "12" and ctl version 3, which the asserts read back as
	 * "12" and "3"; the head names set which record field is STARTTIME, IMSI or MSISDN.
	 */
	private static RichCtlConfig ctl(String... heads) {
		CtlMsg ctlMsg = new CtlMsg();
		ctlMsg.tableCode = "12";
		ctlMsg.version = new CtlVersion(3);
		ctlMsg.heads.addAll(Arrays.asList(heads));
		return new RichCtlConfig(ctlMsg);
	}

	/**
	 * Fields are encoded with the platform charset, one per head and in the same order as the
	 * heads passed to ctl.
	 */
	private static List<byte[]> record(String... values) {
		List<byte[]> fields = new ArrayList<>();
		for (String value : values) {
			fields.add(value.getBytes());
		}
		return fields;
	}

	@Test
	public void identityKeyReadBack() {
		XdrRowKeyGenerator generator = new XdrRowKeyGenerator();
		XdataRowVersion v2 = XdataRowVersion.V2;

		// MSISDN is preferred over IMSI
		byte[] row = generator.getRowKey(record("20240101123045", "460001234567890", "13800000001"),
				ctl("STARTTIME", "IMSI", "MSISDN"), "123045678").clone();
		assertEquals(v2.length(), row.length);
		assertEquals("12", v2.getTabCode(row, 0));
		// Only the first six digits of the "123045678" time argument come back from the key.
		assertEquals("123045", v2.getTime(row, 0));
		assertEquals("3", v2.getCtlVersion(row, 0));
		// A scan built from tab, MSISDN and time starts exactly at this key's 14-byte prefix.
		assertArrayEquals(v2.getScanIdentityRange("12", "13800000001", "123045"), Arrays.copyOf(row, 14));
		// The high four bits of byte 14 are 2 when MSISDN keyed the row, and 1 in the IMSI case
		// below.
		assertEquals(2, row[14] >> 4);

		// a table without MSISDN is keyed by IMSI
		row = generator.getRowKey(record("20240101235959", "460001234567890"),
				ctl("STARTTIME", "IMSI"), "235959000").clone();
		assertArrayEquals(v2.getScanIdentityRange("12", "460001234567890", "235959"), Arrays.copyOf(row, 14));
		assertEquals(1, row[14] >> 4);
	}
}
