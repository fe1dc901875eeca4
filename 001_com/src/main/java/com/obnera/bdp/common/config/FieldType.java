/*
 * Column types that know how to turn a byte slice into a string. BYTE and BYTEN render 1, 2, 4 or
 * 8 bytes as hex and return null for any other length. Every other constant decodes the slice as
 * text. getFieldType folds the plain string types into STRING.
 */
package com.obnera.bdp.common.config;

import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hbase.util.Bytes;

public enum FieldType {
	BYTE {
		@Override
		public String decode(byte[] bytes, int offset, int length, String charset) 
				throws Exception {
			
			switch (length) {
			case 1:
				// Bytes.toHex writes two hex digits per byte, so a 4-byte slice becomes an
				// 8-character string.
				return Bytes.toHex(Bytes.copy(bytes, offset, length));
			case 2:
				return Bytes.toHex(Bytes.copy(bytes, offset, length));
			case 4:
				return Bytes.toHex(Bytes.copy(bytes, offset, length));
			case 8:
				return Bytes.toHex(Bytes.copy(bytes, offset, length));
			default:
				return null;
			}
		}
	},
	
	BYTEN {
		@Override
		public String decode(byte[] bytes, int offset, int length, String charset) 
				throws Exception {
			
			switch (length) {
			case 1:
				return Bytes.toHex(Bytes.copy(bytes, offset, length));
			case 2:
				return Bytes.toHex(Bytes.copy(bytes, offset, length));
			case 4:
				return Bytes.toHex(Bytes.copy(bytes, offset, length));
			case 8:
				return Bytes.toHex(Bytes.copy(bytes, offset, length));
			default:
				return null;
			}
		}
	},
	
	CHAR,
	CHARI,
	STRING,
	NUMBER,
	VARCHAR2,
	VARCHAR,
	TINYINT,
	SMALLINT,
	INT,
	BIGINT,
	FLOAT,
	DOUBLE,
	DECIMAL,
	TIMESTAMP,
	DATE,
	BOOLEAN,
	BINARY;
	
	/**
	 * Only these three fold into STRING; CHARI and the other constants are returned unchanged.
	 */
	private static Set<FieldType> stringTypeSet = new HashSet<FieldType>();
	static {
		stringTypeSet.add(VARCHAR);
		stringTypeSet.add(VARCHAR2);
		stringTypeSet.add(CHAR);
	}
	
	public String decode(byte[] bytes, int offset, int length, String charset) 
			throws Exception {
		// When charset is null, the platform default charset is used.
		if (charset != null) {
			return new String(bytes, offset, length, charset);
		} else {
			return new String(bytes, offset, length);
		}
	}
	
	public static FieldType getFieldType(String name) {
		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		FieldType fieldType = valueOf(name);
		if (stringTypeSet.contains(fieldType)) {
			return STRING;
		}
		return fieldType;
	}
}
