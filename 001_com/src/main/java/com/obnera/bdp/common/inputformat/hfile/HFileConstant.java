/*
 * Holds shared configuration key names, HBase table directory prefixes, and the class and
 * enum-constant names that HFileAsyncRecordReader loads by reflection.
 */
package com.obnera.bdp.common.inputformat.hfile;

public class HFileConstant {
	public static final String HFILE_DFS_PATH = "/hbase/data/default/";
	public static final String HFILE_ARCHIVE_DFS_PATH = "/hbase/archive/data/default/";
	public static final String HTABLE_BIZTAB_ENUM = "htable.biztab.enum";
	public static final String HTABLE_BIZTAB_S1U = "htable.biztab.s1u";
	public static final String HTABLE_BIZTAB_GBIUU = "htable.biztab.gbiuu";
	public static final String HTABLE_BIZTAB_EXPORT = "htable.biztab.export";
	public static final String HTABLE_COLUMN_ENUM = "htable.column.enum";
	public static final String HTABLE_COLUMN_BASE = "htable.column.";
	public static final String HTABLE_COLUMN_BASE_EXPORT = "htable.column.export.";
	public static final String BIZTAB_DESC_BASE = "biztab.desc.";
	/**
	 * Key under which HFileAsyncRecordReader reads the Base64-encoded table descriptors.
	 */
	public static final String BIZTAB_DESC = "biztab.desc";
	/**
	 * Resolved with Class.forName and paired through Enum.valueOf with the constant name below.
	 */
	public static final String HROW_VERSION_CLASS = "com.obnera.bdp.query.hbase.control.XdataRowVersion";
	public static final String HROW_VERSION_NAME = "V2";
	public static final String HVALUE_VERSION_CLASS = "com.obnera.bdp.query.hbase.control.CommonValueVersion";
	public static final String HVALUE_VERSION_NAME = "V2";
}
