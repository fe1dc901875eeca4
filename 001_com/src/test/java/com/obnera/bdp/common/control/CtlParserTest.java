/*
 * Parses the XDR_TEST_V2.ctl test resource with CtlParser and checks what comes back. This covers
 * the table name, the line and field delimiters as both their hex text and the bytes they give,
 * the column heads in order, and per-field type, length and other names.
 */
package com.obnera.bdp.common.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnera.bdp.common.config.FieldConfig;
import com.obnera.bdp.common.config.FieldType;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class CtlParserTest {

	@Test
	public void parsesControlFile() throws Exception {
		File ctl = new File(getClass().getResource("/ctl/XDR_TEST_V2.ctl").toURI());
		CtlMsg msg = new CtlParser().parseCtl(ctl);

		assertEquals("XDR_TEST_V2", msg.tableName);
		// The hex form X'0A' gives the single byte 0x0A, and X'7C' gives the byte '|'.
		assertEquals("X'0A'", msg.lineDel);
		assertArrayEquals(new byte[] {0x0A}, msg.lineSep);
		assertEquals("X'7C'", msg.fieldDel);
		assertArrayEquals(new byte[] {'|'}, msg.fieldSep);
		assertEquals(Arrays.asList("MSISDN", "IMSI", "PROCEDURE_STARTTIME", "CELL_ID", "MEMO"), msg.heads);

		FieldConfig msisdn = msg.fieldSchema.get(0);
		assertArrayEquals(new String[] {"PHONE", "CALLER"}, msisdn.getOtherNames());
		// CHAR is read as STRING and keeps its length
		assertEquals(FieldType.STRING, msisdn.getType());
		assertEquals(32, msisdn.getLength());
		FieldConfig start = msg.fieldSchema.get(2);
		assertEquals(FieldType.NUMBER, start.getType());
		assertEquals(13, start.getLength());
		// no type, and a quoted SQL*Loader expression, both give STRING
		assertEquals(FieldType.STRING, msg.fieldSchema.get(3).getType());
		assertEquals(FieldType.STRING, msg.fieldSchema.get(4).getType());
		// A field with no other names gives null here, not an empty array.
		assertNull(msg.fieldSchema.get(4).getOtherNames());
	}
}
