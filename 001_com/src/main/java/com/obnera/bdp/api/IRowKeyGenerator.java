/*
 * Contract for building HBase row keys from one record's field bytes, keyed by field position, in
 * three ways: from core fields, by time granularity, or as several keys per record from a
 * supplement config.
 */
package com.obnera.bdp.api;

import com.obnera.bdp.common.ctl.RichCtlConfig;
import com.obnera.bdp.common.ctl.TableSupplementConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 入库HBase的RowKey生成。fieldsData为一条记录各字段的值，Map形式以字段位置为键
 */
public interface IRowKeyGenerator {

	/**
	 * 按RowKey核心字段构建，如imsi/msisdn
	 */
	byte[] getRowKey(Map<Short, byte[]> fieldsData, RichCtlConfig ctl, String recordDateTime);

	/**
	 * 按时间颗粒度分区构建，如CELL_ID
	 */
	byte[] getRowKey(RichCtlConfig ctl, String timeGranularity, Map<Short, byte[]> fieldsData, String recordDateTime);

	/**
	 * 同上，字段按位置排列成List
	 */
	default byte[] getRowKey(RichCtlConfig ctl, String timeGranularity, List<byte[]> fieldsData, String recordDateTime) {
		// Element i of the list is stored under key i, so the first field maps to position 0, as
		// the map overloads expect.
		Map<Short, byte[]> fieldsMap = new HashMap<>();
		for (short i = 0; i < fieldsData.size(); i++) {
			fieldsMap.put(i, fieldsData.get(i));
		}
		// Delegates to the map-based overload, which each implementation supplies.
		return getRowKey(ctl, timeGranularity, fieldsMap, recordDateTime);
	}

	/**
	 * 按补字段配置构建，一条记录可得多个RowKey，如短信的主被叫
	 */
	byte[][] getRowKey(Map<Short, byte[]> fieldsData, TableSupplementConfig supplementConfig, RichCtlConfig ctl, long timeInRecord);
}
