/*
 * Builds a row key from a comma-separated field value string, the positions of those fields, a
 * minute partition and a table id. The key is written into one reusable 256-byte buffer, and a
 * copy trimmed to the bytes written is returned. A hash of the table id, the positions and the
 * first value gives a 0-999 prefix, and the local IP's last byte and four random characters end
 * the key.
 */
package com.obnera.bdp.common.rowkey;

import com.obnera.bdp.common.util.GenerateUtil;
import com.obnera.bdp.common.util.NetAddressUtils;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Hash;

public class IndexRowKeyGenerator {

    private ByteBuffer byteBuffer= ByteBuffer.allocate(256);

    private String ipSegment;

    public IndexRowKeyGenerator(String ipSegment) {
        this.ipSegment = ipSegment;
    }

    public byte[] getRowKey(String fieldsValue, List<Integer> fieldsPosition, String minutePartition, String tableId, int version) {

        byteBuffer.clear();
        byte[] tableIdBytes = tableId.getBytes();
        String firstFieldValue = null;
        try {
            // A null fieldsValue makes split throw, and the first value then falls back to empty
            // for hashing.
            firstFieldValue = fieldsValue.split(",")[0];
        }catch (Exception e){
            firstFieldValue = "";
        }
        byte[] firstFieldValueBytes = firstFieldValue.getBytes();

        // Each position is truncated to one byte, so 200 is stored as -56 and 256 as 0.
        byte[] posBytes = new byte[fieldsPosition.size()];
        for(int idx=0;idx<fieldsPosition.size();idx++){
            int pos = fieldsPosition.get(idx);
            posBytes[idx] = (byte)pos;
        }

        //取模，规避Hostpot
        int hashValue = Math.abs(Hash.getInstance(Hash.MURMUR_HASH3).hash(Bytes.add(tableIdBytes,posBytes,firstFieldValueBytes))) % 1000;
        //位[0-1]-->hashValue
        byteBuffer.putShort((short) hashValue);
        //位[2]-->tableId
        byteBuffer.put((byte)Integer.parseInt(tableId));
        //位[3-4]-->时间
        byteBuffer.put((byte)Integer.parseInt(minutePartition.substring(0,2)));
        byteBuffer.put((byte)Integer.parseInt(minutePartition.substring(2,4)));
        //位[5]起-->字段位置
        byteBuffer.put(posBytes);

        //位---->分隔符
        byteBuffer.put(Bytes.toBytes("_"));

        //位---->字段值
        byteBuffer.put(Bytes.toBytes(fieldsValue));

        //位---->分隔符
        byteBuffer.put(Bytes.toBytes("_"));

        //位---->version
        byteBuffer.put((byte) version);

        //位---->ip最后一段
        byte[] ip = new byte[]{1};
        // If the address lookup fails, the default single byte 1 is used; otherwise the last byte
        // of the returned address is used.
        try {
            ip = NetAddressUtils.getAddress(ipSegment);
        }catch (Exception e){}
        byteBuffer.put(ip[ip.length - 1]);
        String randomCode = GenerateUtil.buildRandomCode(4);
        byteBuffer.put(Bytes.toBytes(randomCode));

        // flip limits the copy to the bytes actually written, and the returned array is
        // independent of the shared buffer.
        byteBuffer.flip();
        byte[] bytes = new byte[byteBuffer.limit()];
        byteBuffer.get(bytes);
        return bytes;
    }
}
