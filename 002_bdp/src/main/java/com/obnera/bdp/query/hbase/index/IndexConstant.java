/*
 * Holds two separator strings and one placeholder byte.
 */
package com.obnera.bdp.query.hbase.index;

public class IndexConstant {
	//splitPointer
	public static final String SEPARATOR_1 = "_";
	//filedPosition
	public static final String SEPARATOR_2 = ",";
	/**
	 * As an unsigned byte, -1 is 0xFF.
	 */
	public static final byte HOLDER_BYTE = (byte)-1; //-1 只作为占位符
}
