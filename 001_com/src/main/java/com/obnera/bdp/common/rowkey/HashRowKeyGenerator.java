/*
 * Produces HBase row keys from a 15-byte or 11-byte identifier value plus table id, record time
 * and version, adding random parts where no identifier is usable. getRowKey builds a text key from
 * the imsi or msisdn argument. getMutiColumnRowkey writes a mixed text and binary key into a
 * shared 31-byte buffer, using the first non-null field named by headerIndex.
 */
package com.obnera.bdp.common.rowkey;

import com.obnera.bdp.common.util.GenerateUtil;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.hbase.util.Bytes;

public class HashRowKeyGenerator {

    /**
     * Capacity of the reusable buffer in getMutiColumnRowkey; everything written there must fit,
     * or ByteBuffer throws BufferOverflowException.
     */
    private static final int rowLength = 31;

    public HashRowKeyGenerator() {}

    /**
     * rowKey=imsi或msisdn后3位或3位随机数+"0" 4位 + tableId + recordTime前6位 + 类型标识 1位 + version + imsi或msisdn补齐的15位 + 随机码 2位
     * @param imsi
     * @param msisdn
     * @param recordTime
     * @param tableId
     * @param version
     * @return
     */
    public byte[] getRowKey(byte[] imsi, byte[] msisdn, String recordTime, String tableId, int version) {

        //构建最前的4位
        StringBuilder sbff = new StringBuilder();

        //imsi or msisdn 字段，位置位：15len
        String value = null;

        String num = null;

        // The prefix is the last three characters plus "0", so a value ending in 789 gives "7890".
        // msisdn gets four zeros to reach the 15-character imsi width. With neither value usable,
        // the prefix is three random digits plus "0" and the value is fifteen zeros.
        if (imsi != null && imsi.length == 15) {
            num = "1";
            value = new String(imsi);

            sbff.append(value.substring(value.length() - 3, value.length())).append("0");
        } else if (msisdn != null && msisdn.length == 11) {
            num = "2";
            value = new String(msisdn);

            sbff.append(value.substring(value.length() - 3, value.length())).append("0");
            //补齐到15位
            value = value + "0000";
        } else {
            num = "9";
            Random random = new Random();
            String randomCode = String.valueOf(random.nextInt(10));
            randomCode += String.valueOf(random.nextInt(10));
            randomCode += String.valueOf(random.nextInt(10));
            randomCode += "0";

            sbff.append(randomCode);
            //补齐到15位
            value = "000000000000000";
        }
        // Key text is prefix + tableId + the first six characters of recordTime + type flag (1, 2
        // or 9) + version + the 15-character value + two random characters.
        sbff.append(tableId);
        sbff.append(recordTime.substring(0,6));
        sbff.append(num).append(version).append(value).append(GenerateUtil.buildRandomCode(2));
        return Bytes.toBytes(sbff.toString());
    }

    /**
     * Shared between calls with no locking. The returned key is this buffer's whole backing array,
     * not just the bytes written, and it is reused on the next call.
     */
    private ByteBuffer byteBuffer= ByteBuffer.allocate(rowLength);
    private Random random = new Random();

    public byte[] getMutiColumnRowkey(List<byte[]> line,String recordTime,int[] headerIndex, String tableId, int version) {
        byteBuffer.clear();
        boolean flag = false;
        long identity = 0;
        byte[] value = null;

        String num = null;
        // The break means only the first non-null field is used. num is that field's 1-based
        // position in headerIndex, so the second entry gives "2".
        for (int i=0;i<headerIndex.length;i++) {
            value = line.get(headerIndex[i]);
            if (value == null)
                continue;
            num = (i + 1) + "";

            // Copies the last four bytes (indexes 11-14 of a 15-byte value) and parses the whole
            // value as a long, so the value must be all digits.
            if (value.length == 15) {
                byteBuffer.put(value,value.length-4,4); //[11,14]
                identity = Long.parseLong(new String(value));
            } else if (value.length == 11) {
                byteBuffer.put(value,value.length-4,4); //[7,10]
                identity = Long.parseLong(new String(value));
            } else {
                // Any other length gets a random number from 1000 to 9999 as text and the absolute
                // value of a random long as identity.
                byteBuffer.put(Bytes.toBytes(String.valueOf((int)(Math.random() * 9000 + 1000))));
                identity = Math.abs(random.nextLong());
            }
            byteBuffer.put(Bytes.toBytes(tableId));
            flag = true;
            break;
        }
        // When no field is non-null, flag 9 is used with a random prefix and a random identity.
        if (!flag) {
            num = "9";
            byteBuffer.put(Bytes.toBytes(String.valueOf((int)(Math.random() * 9000 + 1000))));
            byteBuffer.put(Bytes.toBytes(tableId));
            identity = Math.abs(random.nextLong());
        }
        byteBuffer.put(Bytes.toBytes(recordTime));
        byteBuffer.put(Bytes.toBytes(num));
        byteBuffer.put(Bytes.toBytes(String.valueOf(version)));
        // identity is written as 8 big-endian bytes, followed by nine random characters.
        byteBuffer.putLong(identity);
        byteBuffer.put(Bytes.toBytes(GenerateUtil.buildRandomCode(9)));
        return byteBuffer.array();
    }
}
