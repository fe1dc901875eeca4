package com.obnera.bdp.query.service;

import com.obnera.bdp.MiniHBase;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.rowkey.XdrRowKeyGenerator;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.hbase.control.CelldataRowVersion;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Records (STARTTIME|ENDTIME|IMSI|MSISDN|CITY|CELL_ID|URI) of today in the tables of the mini HBase
 * cluster, for the tests of the socket service.
 */
class XdrRows {

	static long at(int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * One record into the identity table (XdrRowKeyGenerator key) and, with withCell, the cell table
	 * (the key CelldataRowVersion scans: cell, hour of the period, time, ctl version), f0:"0" = [0][line].
	 */
	static void load(String code, long time, String imsi, String msisdn, String city, String cell, String uri, boolean withCell)
			throws Exception {
		CtlMsg ctl = CtlMsg.getLatestCtlMsg(code);
		String sep = new String(ctl.fieldSep);
		String line = time + sep + (time + 1000) + sep + imsi + sep + msisdn + sep + city + sep + cell + sep + uri;
		byte[] value = Bytes.add(new byte[] {0}, Bytes.toBytes(line));
		String hms = new SimpleDateFormat("HHmmssSSS").format(time);

		byte[] row = new XdrRowKeyGenerator().getRowKey(imsi, msisdn, hms, code, ctl.version.v).clone();
		put(VersionSwitcher.getDataHtableName(time, code, HTableType.IDENTITY), row, value);
		if (withCell) {
			byte[] cellRow = Bytes.add(CelldataRowVersion.V2.getScanCellRange(code, cell, hms.substring(0, 2) + "00", hms),
					new byte[] {(byte) ctl.version.v}, Bytes.toBytes(hms + "0000"));
			put(VersionSwitcher.getDataHtableName(time, code, HTableType.CELL), cellRow, value);
		}
	}

	private static void put(String table, byte[] row, byte[] value) throws Exception {
		HTable htable = new HTable(MiniHBase.start().getConfiguration(), table);
		Put put = new Put(row);
		put.add(ClusterConstant.COMPLEX_FAMILY_BYTES, ClusterConstant.COMPLEX_COLUMN_BYTES, value);
		htable.put(put);
		htable.close();
	}
}
