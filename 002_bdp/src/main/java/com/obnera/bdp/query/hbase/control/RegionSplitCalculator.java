/*
 * Computes region split keys by dividing range into splitnum equal steps and returning the
 * splitnum - 1 boundaries, either as zero-padded decimal strings or as 2-byte big-endian shorts.
 */
package com.obnera.bdp.query.hbase.control;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * create自己定义的分区规则
 *
 */
public class RegionSplitCalculator {
    
    /**
     * 映射为String
     *
     * @param range
     * @param splitnum number of regions
     * @return
     */
    public static byte[][] getSplitRegionByString(int range, int splitnum) {
        // A single region needs no split keys, so null is returned rather than an empty array.
        if (splitnum <= 1)
            return null;
        byte[][] splits = new byte[splitnum - 1][];
        byte[] bs = null;
        // formula: range/splitnum*i
        int arr = range / splitnum;
        // Integer division drops the remainder into the last region, e.g. range 1000 with splitnum
        // 3 gives boundaries 333 and 666.
        int x = arr;
        String s = "";
        int len = 0;
        StringBuilder temps = null;
        for (int i = 0; i < splits.length; i++) {
            bs = null;
            temps = new StringBuilder("");
            len = String.valueOf(x).length();
            // Pads to three digits, e.g. step 50 gives "050"; values of three or more digits are
            // left as they are.
            if (len < 4) {
                for (int k = 0; k < 3 - len; k++) {
                    temps.append("0");
                }
            }
            temps.append(x);
            s = temps.toString();
            bs = s.getBytes();
            
            splits[i] = bs;
            x += arr;
            
        }
        return splits;
    }
    
    /*
     * 映射为short
     */
    public static byte[][] getSplitRegionByShort(int range, int splitnum) {
        if (splitnum <= 1)
            return null;
        
        byte[][] splits = new byte[splitnum - 1][];
        byte[] value = null;
        // formula: range/splitnum*i
        short arr = (short)(range / splitnum);
        // Gives the same boundaries as the string form, encoded as shorts, e.g. range 1000 with
        // splitnum 4 gives 250, 500 and 750 as 00 FA, 01 F4 and 02 EE.
        short x = arr;
        
        for (int i = 0; i < splits.length; i++) {
            value = Bytes.toBytes(x);
            splits[i] = value;
            
            x += arr;
            
        }
        
        return splits;
    }
}
