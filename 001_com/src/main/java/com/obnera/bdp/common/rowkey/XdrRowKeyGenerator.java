/*
 * Builds a fixed 22-byte row key from a record's msisdn, else its imsi, else a random value, and
 * parses such keys back into their fields. The list and map getRowKey forms pull both fields at
 * the indices named by the control config and pass them to the string form. The string form writes
 * the key into one buffer held by the instance. parseRowKey reads the fields back in the same
 * order.
 */
package com.obnera.bdp.common.rowkey;

import com.obnera.bdp.api.IRowKeyGenerator;
import com.obnera.bdp.common.ctl.RichCtlConfig;
import com.obnera.bdp.common.ctl.TableSupplementConfig;
import com.obnera.bdp.common.ctl.ValidField;
import com.obnera.bdp.common.util.GenerateUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Hash;

/**
 * hash 2字节 : tableId 1字节 : value(long) 8字节 : 时间前6位 3字节(每两位1字节)
 * : tag 1字节(高4位为{imsi-1/msisdn-2/other-9},低4位为version) : 时间第7-9位 3字节 : 随机字符 4字节
 */
public class XdrRowKeyGenerator implements IRowKeyGenerator {

    /**
     * Its backing array is returned as the key itself, so a caller that keeps a key must copy it
     * before the next call.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocate(2 + 1 + 8 + 1 + 1 + 1 + 1 + 3 + 4);

    private Random random = new Random();

    public byte[] getRowKey(List<byte[]> fieldsData, RichCtlConfig ctl, String xdrTime) {
        String imsi = null;
        Short index = ctl.getValidIndx(ValidField.IMSI);
        // A negative index leaves the field null; the bytes are decoded with the platform default
        // charset.
        if (index >= 0) {
            imsi = new String(fieldsData.get(index));
        }

        String msisdn = null;
        index = ctl.getValidIndx(ValidField.MSISDN);
        if (index >= 0) {
            msisdn = new String(fieldsData.get(index));
        }


        return getRowKey(imsi, msisdn, xdrTime, ctl.getCtlConfig().tableId, ctl.getCtlConfig().version);
    }

    @Override
    public byte[] getRowKey(Map<Short, byte[]> fieldsData, RichCtlConfig ctl, String xdrTime) {
        String imsi = null;
        Short index = ctl.getValidIndx(ValidField.IMSI);
        if (index >= 0) {
            imsi = new String(fieldsData.get(index));
        }

        String msisdn = null;
        index = ctl.getValidIndx(ValidField.MSISDN);
        if (index >= 0) {
            msisdn = new String(fieldsData.get(index));
        }


        return getRowKey(imsi, msisdn, xdrTime, ctl.getCtlConfig().tableId, ctl.getCtlConfig().version);
    }

    @Override
    public byte[] getRowKey(RichCtlConfig ctl, String timeGranularity, Map<Short, byte[]> fieldsData, String recordDateTime) {
        return new byte[0];
    }

    @Override
    public byte[][] getRowKey(Map<Short, byte[]> fieldsData, TableSupplementConfig supplementConfig, RichCtlConfig ctl, long timeInRecord) {
        return new byte[0][];
    }

    public byte[] getRowKey(String imsi, String msisdn, String recordDate, String tableId, int version) {

        int dataType;
        byte[] valueHead;
        long value;

        byteBuffer.clear();


        try {
//          优先使用msisdn
            if (msisdn != null && msisdn.length() > 0) {
                // The length check comes before the trim, so text of only spaces is still chosen
                // and then fails in Long.parseLong.
                msisdn = msisdn.trim();
                dataType = 2;
                // E.g. "12" and "13900000000" hash "1213900000000", so one number in one table
                // always lands in the same bucket.
                valueHead = Bytes.toBytes(tableId + msisdn);
                value = Long.parseLong(msisdn);
            } else if (imsi != null && imsi.length() > 0) {
                imsi = imsi.trim();
                dataType = 1;
                valueHead = Bytes.toBytes(tableId + imsi);
                value = Long.parseLong(imsi);
            } else {
                dataType = 9;
                // With neither number present, the hash of a random value's 8 bytes scatters such
                // records over the buckets.
                value = Math.abs(random.nextLong());
                valueHead = Bytes.toBytes(value);

            }
        } catch (NumberFormatException ne) {
            throw new IllegalArgumentException("imsi: " + imsi + ", msisdn: " + msisdn + ", time: " + recordDate, ne);
        }


        int hashValue = Math.abs(Hash.getInstance(Hash.MURMUR_HASH3).hash(valueHead)) % 1000;

        byteBuffer.putShort((short) hashValue);
        byteBuffer.put((byte) Integer.parseInt(tableId));
        byteBuffer.putLong(value);
        // The first six characters become three bytes of two digits each; e.g. "123456789" gives
        // 12, 34, 56, and "789" is kept as three text bytes.
        byteBuffer.put((byte) Integer.parseInt(recordDate.substring(0, 2)));
        byteBuffer.put((byte) Integer.parseInt(recordDate.substring(2, 4)));
        byteBuffer.put((byte) Integer.parseInt(recordDate.substring(4, 6)));

//        数据类型4 版本4
        byte flag = (byte) ((dataType << 4) | (version & 0xF));
        byteBuffer.put(flag);

//        请求日期最后3位
        byteBuffer.put(Bytes.toBytes(recordDate.substring(6, 9)));

//        随机字符4位
        String randomCode = GenerateUtil.buildRandomCode(4);
        byteBuffer.put(Bytes.toBytes(randomCode));


        return byteBuffer.array();

    }

    /**
     * Values under 10 get a leading zero, e.g. 4 becomes "04", so the rebuilt time keeps two
     * characters per pair.
     */
    private String singleDigitToDouble(byte digit){
        int num = digit;
        if (num < 10){
            return "0"+num;
        }else {
            return num+"";
        }
    }

    /**
     * A local wrapper is used, so the generating buffer is untouched; input shorter than 22 bytes
     * throws BufferUnderflowException. The time comes back as three pairs plus the three text
     * characters.
     */
    public Map<String,Object> parseRowKey(byte[] rowkeyBytes) {
        Map<String,Object> fields = new HashMap<>();
        ByteBuffer byteBuffer = ByteBuffer.wrap(rowkeyBytes);
        // Read as a signed short, which returns bucket values 0 to 999 unchanged.
        int hash = byteBuffer.getShort();
        String tableId = singleDigitToDouble(byteBuffer.get());
        long value = byteBuffer.getLong();
        String date = singleDigitToDouble(byteBuffer.get())+singleDigitToDouble(byteBuffer.get())+singleDigitToDouble(byteBuffer.get());
        //1byte
        byte flag = byteBuffer.get();
        int version = flag & (0x0F);
        int dataType  = (flag >> 4) & 0x0F;
        byte[] ms = {byteBuffer.get(),byteBuffer.get(),byteBuffer.get()};
        String sss = new String(ms);
        byte[] code = {byteBuffer.get(),byteBuffer.get(),byteBuffer.get(),byteBuffer.get()};
        String randomCode = new String(code);
        fields.put("hash",hash);
        fields.put("value",value);
        fields.put("dataType",dataType);
        fields.put("recordDateTime",date+sss);
        fields.put("tableId",tableId);
        fields.put("version",version);
        fields.put("randomCode",randomCode);
        return  fields;
    }
}
