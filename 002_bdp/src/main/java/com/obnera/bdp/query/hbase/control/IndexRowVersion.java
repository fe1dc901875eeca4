/*
 * Builds start and stop rows for scans over index rows whose keys begin with a hashed prefix. In
 * V1, getIndexRangeRow lays out a 2-byte hash modulo mode, a tab-code byte, two date bytes, the
 * field-position bytes, an underscore and the index value text. setScanRange then appends a start
 * or end byte to that key to bound the scan.
 */
package com.obnera.bdp.query.hbase.control;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.query.hbase.index.HbaseIndexQuery;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Hash;

public enum IndexRowVersion {
    V1(2, 1000) {
        // indexCondition must be a Compare, or a Condition of Compare elements with Value right
        // sides, or a cast throws ClassCastException. For a Condition, left is the first value and
        // right is all values joined by commas, e.g. "5" and "5,7"; for one Compare both are that
        // value.
        private byte[] getIndexRangeRow(ByteBuffer bb, HbaseIndexQuery query, String date) {
            String left = null;
            String right = null;
            ICompare indexCondition = query.getIndexCondition();
            
            if (!(indexCondition instanceof Compare)) {
                StringBuilder sb = new StringBuilder();
                Condition condition = (Condition)indexCondition;
                left = ((Value)((Compare)condition.get(0)).right).toString();
                for (int i = 0; i < condition.size(); i++) {
                    Compare compare = (Compare)condition.get(i);
                    sb.append(((Value)compare.right).toString());
                    if (i < condition.size() - 1) {
                        sb.append(",");
                    }
                }
                right = sb.toString();
            } else {
                Compare compare = (Compare)indexCondition;
                left = ((Value)compare.right).toString();
                right = left;
            }
            
            List<Integer> fields = query.getFieldPositions();
            // Each field position is narrowed to one byte.
            byte[] fieldBytes = new byte[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                fieldBytes[i] = fields.get(i).byteValue();
            }
            
            // Only tab code, field bytes and left are hashed, so a multi-value Condition falls
            // into the same bucket as its first value alone.
            byte[] b = Bytes.add(query.getTabCode().getBytes(), fieldBytes, left.getBytes());
            short hash = (short)(Math.abs(Hash.getInstance(2).hash(b)) % mode);
            bb.putShort(hash);
            // date must have at least four digits; each pair becomes one byte after the tab code.
            bb.put((byte)Integer.parseInt(query.getTabCode()));
            bb.put((byte)Integer.parseInt(date.substring(0, 2)));
            bb.put((byte)Integer.parseInt(date.substring(2, 4)));
            bb.put(fieldBytes);
            bb.put(Bytes.toBytes("_"));
            bb.put(Bytes.toBytes(right));
            // flip sets the limit to the bytes written, so temp has exactly the key length.
            bb.flip();
            byte[] temp = new byte[bb.limit()];
            bb.get(temp);
            return temp;
        }
        
        @Override
        public void setScanRange(Scan s, HbaseIndexQuery query, String date, Byte start, Byte end) {
            // One 256-byte buffer is filled by getIndexRangeRow and then cleared and rewritten for
            // each bound; the key plus one byte must fit in 256 bytes, or put throws
            // BufferOverflowException.
            ByteBuffer bb = ByteBuffer.allocateDirect(256);
            byte[] indexRow = getIndexRangeRow(bb, query, date);
            
            if (start != null) {
                bb.clear();
                bb.put(indexRow);
                // The start byte after the key gives the inclusive lower bound and the end byte
                // below gives the exclusive upper bound.
                bb.put(start.byteValue());
                bb.flip();
                byte[] rowStart = new byte[bb.limit()];
                bb.get(rowStart);
                s.setStartRow(rowStart);
            }
            
            if (end != null) {
                bb.clear();
                bb.put(indexRow);
                bb.put(end.byteValue());
                bb.flip();
                byte[] rowEnd = new byte[bb.limit()];
                bb.get(rowEnd);
                s.setStopRow(rowEnd);
            }
        }
        
        @Override
        public String toString(byte[] arr) {
            return Bytes.toHex(arr);
        }
        
        @Override
        public String toString(byte[] arr, int start, int length) {
            return Bytes.toHex(Bytes.copy(arr, start, length));
        }
    },
    V2(2, 1000) {
        @Override
        public void setScanRange(Scan s, HbaseIndexQuery query, String date, Byte start, Byte end) {
        
        }
    
        @Override
        public String toString(byte[] arr) {
            return null;
        }
    
        @Override
        public String toString(byte[] arr, int start, int length) {
            return null;
        }
    };
    
    public final int splitLength;
    /**
     * mode is the modulus applied to the hash in V1's key prefix.
     */
    public final int mode;
    
    private IndexRowVersion(int splitLength, int mode) {
        this.splitLength = splitLength;
        this.mode = mode;
    }
    
    public abstract void setScanRange(Scan s, HbaseIndexQuery query,
            String date, Byte start, Byte end);
    public abstract String toString(byte[] arr);
    public abstract String toString(byte[] arr, int start, int length);
}
