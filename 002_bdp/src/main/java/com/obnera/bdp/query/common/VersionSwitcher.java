/*
 * Static lookup point for HBase table names and for row and value layout versions. Table-name
 * methods pass a timestamp to ClusterConstant, and getDateByIndexHtable strips the index-table
 * base name to get back the date part. Every version getter ignores its date or row argument and
 * returns one fixed enum constant. getCtlVersion parses a numeric id, and getSegmentList hands off
 * to the row schema.
 */
package com.obnera.bdp.query.common;

import com.obnera.bdp.common.config.TableConfigGroup;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlVersion;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.control.HValueVersion;
import com.obnera.bdp.query.hbase.HRowSchema;
import com.obnera.bdp.query.hbase.control.CelldataRowVersion;
import com.obnera.bdp.query.hbase.control.CommonValueVersion;
import com.obnera.bdp.query.hbase.control.IndexRowVersion;
import com.obnera.bdp.query.hbase.control.SmdataRowVersion;
import com.obnera.bdp.query.hbase.control.XdataRowVersion;

import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Pair;

public class VersionSwitcher {

	/**
	 * 按照表前缀获取表名,不按表版本区分
	 */
	public static String getDataHtableName(long datetime, String tabCode, HTableType htableType) {
		return ClusterConstant.getHtable(tabCode, htableType, datetime);
	}

	public static String getDataHtableName(long datetime, TableConfigGroup tabConfigGroup, HTableType htableType) {
		return ClusterConstant.getHtable(tabConfigGroup, htableType, datetime);
	}

	public static String getIndexHtableName(long datetime) {
		return ClusterConstant.INDEX_HTABLE_PERIOD.getHtable(ClusterConstant.INDEX_HTABLE_NAME_BASE, null, datetime);
	}

	/**
	 * 按表名获取日期
	 */
	public static String getDateByIndexHtable(TableName tableName) {
		// replaceFirst treats the base name as a regular expression and removes its first match
		// anywhere in the name. With base "idx_", the name "idx_abc" gives "abc".
		return tableName.toString().replaceFirst(ClusterConstant.INDEX_HTABLE_NAME_BASE, "");
	}

	public static XdataRowVersion getRowVersion(String date) {
		return XdataRowVersion.V2;
	}

	public static XdataRowVersion getRowVersion(byte[] row) {
		return XdataRowVersion.V2;
	}

	public static IndexRowVersion getIndexRowVersion(String date) {
		return IndexRowVersion.V1;
	}

	public static HValueVersion getValueVersion(String date) {
		return CommonValueVersion.V2;
	}

	public static CelldataRowVersion getCellRowVersion(String date) {
		return CelldataRowVersion.V2;
	}
	
	public static CelldataRowVersion getCellRowVersion(byte[] row) {
		return CelldataRowVersion.V2;
	}
	
	public static SmdataRowVersion getSmRowVersion(String date) {
		return SmdataRowVersion.V1;
	}
	
	public static SmdataRowVersion getSmRowVersion(byte[] row) {
		return SmdataRowVersion.V1;
	}

	public static CtlVersion getCtlVersion(String ctlVersionId) {
		// A null or non-numeric id throws NumberFormatException.
		return new CtlVersion(Integer.parseInt(ctlVersionId));
	}

	public static List<Pair<Integer, Integer>> getSegmentList(HRowSchema rowSchema, String date, BizDomain domain) {
		return rowSchema.getRandomSegmentArr(date, domain);
	}
}
