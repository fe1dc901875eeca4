/*
 * Builds HBase row keys from a rule and a map of field values. The key is laid out as an optional
 * two-byte hash head, then an optional four-byte time bucket, then the present query field values
 * joined by commas, and, for entity tables, a random suffix.
 */
package com.obnera.bdp.common.index.hbase;

import com.obnera.bdp.common.util.GenerateUtil;
import com.obnera.bdp.config.HbaseRowKeyRule;

import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Hash;

public class RowKeyGenerator {
	private static byte[] buildRowKeyHash(byte[] value) {
		// Hashes the bytes with the Hash instance chosen by 2, takes the absolute value modulo
		// 1000 and stores it as a two-byte short.
		short hashValue = (short) (Math.abs(Hash.getInstance(2).hash(value)) % 1000);
		return Bytes.toBytes(hashValue);
	}

	/**
	 * 通用方法
	 */
	@Deprecated
	public static byte[] buildUpdateRowKey(HbaseRowKeyRule rule, Map<String, byte[]> value) throws Exception {
		if (rule.getTimeGranularity() != 0) {
			String dayField = rule.getDayTableField();
			if (dayField == null) {
				throw new Exception("没有定义天表字段信息，无法获取时间粒度的值!");
			}
			byte[] date = value.get(dayField);
			// The day field holds a decimal millisecond count as text; dividing by 1000 gives
			// seconds, e.g. "5000" gives 5.
			int timeSeconds = (int) (Long.valueOf(new String(date)) / 1000);
			return buildUpdateRowKey(rule, timeSeconds, value);
		} else {
			return buildUpdateRowKey(rule, -1, value);
		}
	}

	public static byte[] buildUpdateRowKey(HbaseRowKeyRule rule, int timeSeconds, Map<String, byte[]> value) throws Exception {
		int reqFieldsNum = rule.getRequiredFiledsNum();
		boolean isHasHash = rule.isHasHashPart();
		byte randomNum = rule.getRandomByte();
		int timeGranularity = rule.getTimeGranularity();

		byte[] rowKey = null;
		byte[] tg = null;
		byte[] hashHead = null;

		if (timeGranularity != 0) {
			tg = getTimeTimeGranularity(timeSeconds, timeGranularity);
		}

		// 生成要查询的行健
		String[] queryFields = rule.getQueryFields();
		for (int i = 0; i < queryFields.length; i++) {
			byte[] fieldValue = value.get(queryFields[i]);
			// Missing fields are skipped with no separator: for fields a, b, c with only a="x" and
			// c="z", this part is "x,z".
			rowKey = fieldValue == null ? rowKey :
					rowKey == null ? Bytes.copy(fieldValue) :
							Bytes.add(rowKey, ",".getBytes(), fieldValue);
			// Once the reqFieldsNum-th field is reached, the hash head covers the bucket plus the
			// fields so far, so later fields do not change it.
			if (isHasHash && reqFieldsNum == i + 1) {
				if (rowKey != null) {
					hashHead = buildRowKeyHash(tg == null ? rowKey : Bytes.add(tg, rowKey));
				} else if (tg != null) {
					hashHead = buildRowKeyHash(tg);
				}
			}
		}

		if (tg != null) {
			rowKey = rowKey == null ? Bytes.copy(tg) : Bytes.add(tg, rowKey);
		}

		if (isHasHash && reqFieldsNum <= 0 && tg != null) {
			hashHead = buildRowKeyHash(tg);
		}

		if (hashHead != null) {
			rowKey = Bytes.add(hashHead, rowKey);
		}

		if (rule.getTableType().equalsIgnoreCase("entity") && randomNum != 0) {
			byte[] random = GenerateUtil.buildRandomCode(randomNum).getBytes();
			rowKey = Bytes.add(rowKey, random);
		}
		return rowKey;
	}

	/**
	 * Buckets the time by the granularity in minutes: with 5 minutes and 1000 seconds, 1000 / 300
	 * = 3, which is encoded as a four-byte int.
	 */
	public static byte[] getTimeTimeGranularity(int timeSeconds, int timeTimeMin) {
		int timeTimeGranularitySeconds = timeTimeMin * 60;
		int timeTimeGranularity = timeSeconds / timeTimeGranularitySeconds;
		return Bytes.toBytes(timeTimeGranularity);
	}
}
