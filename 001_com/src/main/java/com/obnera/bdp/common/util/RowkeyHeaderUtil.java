/*
 * Derives a two-byte rowkey prefix from a hash of the given fields.
 */
package com.obnera.bdp.common.util;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Hash;

/**
 * rowkey散列前缀获取
 *
 */
public class RowkeyHeaderUtil {
    
	/**
	 * 对指定字段合并取hash，然后对1000取模作为前缀
	 * @param fileds
	 * @return byte[]
	 */
	public static byte[] calculationHashPart(byte[][] fileds){
		// Concatenates the fields in order, so the same values in another order give a different
		// prefix; an empty array returns null.
		byte[] hashValue = null;
		for(int i = 0; i < fileds.length; i++) {
			if(hashValue == null) {
				hashValue = fileds[i];
			} else {
				hashValue = Bytes.add(hashValue, fileds[i]);
			}
		}
		
		byte[] hashPart = null;
		if (null != hashValue) {
			// Takes the absolute value of the type-2 HBase hash mod 1000 and stores it as a
			// two-byte short.
			short hashPartShort = (short) (Math.abs(Hash.getInstance(2).hash(hashValue)) % 1000);
			hashPart = Bytes.toBytes(hashPartShort);
		}
		return hashPart;
	}
}
