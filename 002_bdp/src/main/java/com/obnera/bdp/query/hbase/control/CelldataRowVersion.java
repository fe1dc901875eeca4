/*
 * Encodes and decodes binary row keys in two layouts: V1 with a 4-byte int cell id and V2 with an
 * 8-byte long one. A key starts with a 2-byte hash of tab code, cell id and date taken modulo
 * mode. Then come a tab-code byte, the cell id, two date bytes, three time bytes and the
 * control-version byte that getCtlVersion reads. The getters, between and getScanTimeFilter read
 * or test those bytes at fixed offsets. getScanCellRange, setSegmentScanRange and
 * setRegionScanRange build rows in the same layout, so an offset change in one method must be made
 * in all of them.
 */
package com.obnera.bdp.query.hbase.control;

import com.obnera.bdp.common.control.HRowVersion;
import com.obnera.bdp.common.control.TimeRange;

import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SubRowFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Hash;

public enum CelldataRowVersion implements HRowVersion {
    /**
     * V1 offsets are 0-1 hash, 2 tab code, 3-6 cell id, 7-8 date, 9-11 time and 12 control
     * version; mode 1000 is the hash modulus.
     */
    V1 (26, 2, 1000){
        @Override
        public String getTabCode(byte[] arr, int start) {
            return byteDigitToString(arr[start + 2]);
        }
        
        @Override
        public String getHour(byte[] arr, int start) {
            // Reads only the first of the three time bytes, so stored bytes 8, 30, 15 give "08".
            return byteDigitToString(arr[start + 9]);
        }
        
        @Override
        public String getTime(byte[] arr, int start) {
            // Joins the three time bytes, each padded to two digits, so bytes 8, 30, 15 become
            // "083015", the same six-character form that timeToByteDigit parses.
            return byteDigitToString(arr[start + 9]) + byteDigitToString(arr[start + 10])
                    + byteDigitToString(arr[start + 11]);
        }
        
        @Override
        public String getCtlVersion(byte[] arr, int start) {
            // Unlike the other getters this does no padding, so byte 3 gives "3", not "03".
            return String.valueOf(arr[start + 12]);
        }
        
        @Override
        public boolean between(byte[] arr, int start, TimeRange range) {
            // Bytes.compareTo compares the three time bytes as unsigned values with the first
            // three bytes of the range ends, so a key is inside when start <= time < end; time 9,
            // 0, 0 with end 9, 0, 0 is outside.
            if (Bytes.compareTo(arr, start + 9, 3, range.getStart(), 0, 3) >= 0 &&
                    Bytes.compareTo(arr, start + 9, 3, range.getEnd(), 0, 3) < 0) {
                return true;
            } else {
                return false;
            }
        }
        
        @Override
        public byte[] getScanCellRange(String tabCode, String cellId, String date, String hour) {
            ByteBuffer bb = ByteBuffer.allocateDirect(length);
            byte[] b = Bytes.toBytes(tabCode + cellId + date);
            // Hashes the decimal text of tab code + cell id + date with hash type 2, applies
            // Math.abs, then takes it modulo mode, e.g. 123456 gives 456; the prefix matches
            // stored rows only if they were hashed from the same text.
            short hash = (short)(Math.abs(Hash.getInstance(2).hash(b)) % mode);
            bb.putShort(hash);
            // ByteBuffer writes big-endian by default; tab code and each two-digit date and hour
            // part are narrowed to one byte.
            bb.put((byte)Integer.parseInt(tabCode));
            bb.putInt(Integer.parseInt(cellId));
            bb.put((byte)Integer.parseInt(date.substring(0, 2)));
            bb.put((byte)Integer.parseInt(date.substring(2, 4)));
            // hour must hold six digits, parsed in pairs, e.g. "083015" gives bytes 8, 30, 15.
            bb.put((byte)Integer.parseInt(hour.substring(0, 2)));
            bb.put((byte)Integer.parseInt(hour.substring(2, 4)));
            bb.put((byte)Integer.parseInt(hour.substring(4, 6)));
            // After flip the limit is the 12 bytes written, from hash through time; the
            // control-version byte is not included.
            bb.flip();
            byte[] result = new byte[12];
            bb.get(result);
            return result;
        }
        
        @Override
        public Filter getScanTimeFilter(String start, String end) {
            byte[] b = timeToByteDigit(start);
            // Offset 9 and length 3 select the same time bytes that between reads, with
            // GREATER_OR_EQUAL against start and LESS against end; MUST_PASS_ALL needs both,
            // giving the same half-open range as between.
            SubRowFilter subRowFilter = new SubRowFilter(CompareFilter.CompareOp.GREATER_OR_EQUAL,
                    new BinaryComparator(b), 9, 3);
            
            b = timeToByteDigit(end);
            SubRowFilter subRowFilter2 = new SubRowFilter(CompareFilter.CompareOp.LESS,
                    new BinaryComparator(b), 9, 3);
            
            FilterList timeFilter = new FilterList(FilterList.Operator.MUST_PASS_ALL, 
                    new Filter[]{subRowFilter, subRowFilter2});
           
            return timeFilter;
        }
        
        /**
         * 用来设置相同编码和规则下，某个数段内的查询范围。
         * @param scan
         * @param segment 编码所在数段
         * @param tabCode 表编码
         * @param start String型小区编号
         * @param end String型小区编号
         */
        @Override
        public void setSegmentScanRange(Scan scan, int segment,String tabCode, String start, String end) {
            ByteBuffer bb = ByteBuffer.allocateDirect(length);
            if (start != null) {
                // segment sits where getScanCellRange puts the hash, so the range covers one hash
                // bucket and one tab code, starting at cell id 0.
                bb.putShort((short)segment);
                bb.put((byte)Integer.parseInt(tabCode));
                bb.putInt(0);
                bb.flip();
                // splitLength + 5 is 2 hash bytes + 1 tab byte + 4 cell-id bytes, the 7 bytes just
                // written.
                byte[] rowStart = new byte[splitLength + 5];
                bb.get(rowStart);
                scan.setStartRow(rowStart);
            }
            if (end != null) {
                // clear resets position and limit after the earlier flip and get; without it the
                // next put would overflow the old limit of 7.
                bb.clear();
                bb.putShort((short)segment);
                bb.put((byte)Integer.parseInt(tabCode));
                // Integer.MAX_VALUE encodes as 7F FF FF FF; the stop row of an HBase scan is
                // exclusive.
                bb.putInt(Integer.MAX_VALUE);
                bb.flip();
                byte[] rowEnd = new byte[splitLength + 5];
                bb.get(rowEnd);
                scan.setStopRow(rowEnd);
            }
        }
        
        @Override
        public void setRegionScanRange(Scan scan, Integer start, Integer end) {
            if (start != null) {
                // The bounds are bare 2-byte big-endian shorts, so the scan is limited by hash
                // prefix only, e.g. 250 gives 00 FA, the same form as the getSplitRegionByShort
                // split keys.
                scan.setStartRow(Bytes.toBytes(start.shortValue()));
            }
            if (end != null) {
                scan.setStopRow(Bytes.toBytes(end.shortValue()));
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
    /**
     * V2 moves every later offset up by 4 for the 8-byte cell id: date 11-12, time 13-15, control
     * version 16.
     */
    V2 (30, 2, 1000){
        @Override
        public String getTabCode(byte[] arr, int start) {
            return byteDigitToString(arr[start + 2]);
        }
        
        @Override
        public String getHour(byte[] arr, int start) {
            return byteDigitToString(arr[start + 13]);
        }
        
        @Override
        public String getTime(byte[] arr, int start) {
            return byteDigitToString(arr[start + 13]) + byteDigitToString(arr[start + 14])
                    + byteDigitToString(arr[start + 15]);
        }
        
        @Override
        public String getCtlVersion(byte[] arr, int start) {
            return String.valueOf(arr[start + 16]);
        }
        
        @Override
        public boolean between(byte[] arr, int start, TimeRange range) {
            if (Bytes.compareTo(arr, start + 13, 3, range.getStart(), 0, 3) >= 0 &&
                    Bytes.compareTo(arr, start + 13, 3, range.getEnd(), 0, 3) < 0) {
                return true;
            } else {
                return false;
            }
        }
    
        @Override
        public byte[] getScanCellRange(String tabCode, String cellId, String date, String hour) {
            ByteBuffer bb = ByteBuffer.allocateDirect(length);
            byte[] b = Bytes.toBytes(tabCode + cellId + date);
            short hash = (short)(Math.abs(Hash.getInstance(2).hash(b)) % mode);
            bb.putShort(hash);
            bb.put((byte)Integer.parseInt(tabCode));
            bb.putLong(Long.parseLong(cellId));
            bb.put((byte)Integer.parseInt(date.substring(0, 2)));
            bb.put((byte)Integer.parseInt(date.substring(2, 4)));
            bb.put((byte)Integer.parseInt(hour.substring(0, 2)));
            bb.put((byte)Integer.parseInt(hour.substring(2, 4)));
            bb.put((byte)Integer.parseInt(hour.substring(4, 6)));
            bb.flip();
            // 16 bytes are 2 hash + 1 tab + 8 cell id + 2 date + 3 time.
            byte[] result = new byte[16];
            bb.get(result);
            return result;
        }
        
        @Override
        public Filter getScanTimeFilter(String start, String end) {
            byte[] b = timeToByteDigit(start);
            SubRowFilter subRowFilter = new SubRowFilter(CompareFilter.CompareOp.GREATER_OR_EQUAL,
                    new BinaryComparator(b), 13, 3);
        
            b = timeToByteDigit(end);
            SubRowFilter subRowFilter2 = new SubRowFilter(CompareFilter.CompareOp.LESS,
                    new BinaryComparator(b), 13, 3);
        
            FilterList timeFilter = new FilterList(FilterList.Operator.MUST_PASS_ALL, 
                    new Filter[]{subRowFilter, subRowFilter2});
        
            return timeFilter;
        }
        
        /**
         * 用来设置相同编码和规则下，某个数段内的查询范围。
         * @param scan
         * @param segment 编码所在数段
         * @param tabCode 表编码
         * @param start String型小区编号
         * @param end String型小区编号
         */
        @Override
        public void setSegmentScanRange(Scan scan, int segment,String tabCode, String start, String end) {
            ByteBuffer bb = ByteBuffer.allocateDirect(length);
            if (start != null) {
                bb.putShort((short)segment);
                bb.put((byte)Integer.parseInt(tabCode));
                bb.putLong(0);
                bb.flip();
                // splitLength + 9 is 2 hash bytes + 1 tab byte + 8 cell-id bytes.
                byte[] rowStart = new byte[splitLength + 9];
                bb.get(rowStart);
                scan.setStartRow(rowStart);
            }
            if (end != null) {
                bb.clear();
                bb.putShort((short)segment);
                bb.put((byte)Integer.parseInt(tabCode));
                bb.putLong(Long.MAX_VALUE);
                bb.flip();
                byte[] rowEnd = new byte[splitLength + 9];
                bb.get(rowEnd);
                scan.setStopRow(rowEnd);
            }
        }
        
        @Override
        public void setRegionScanRange(Scan scan, Integer start, Integer end) {
            if (start != null) {
                scan.setStartRow(Bytes.toBytes(start.shortValue()));
            }
        
            if (end != null) {
                scan.setStopRow(Bytes.toBytes(end.shortValue()));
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
    };
    
    /**
     * length is the capacity of the scratch buffers and the value returned by length(); it is
     * larger than any row these methods build.
     */
    public final int length;
    /**
     * splitLength is the size of the hash prefix and is added to the tab and cell-id sizes to get
     * the segment row length.
     */
    public final int splitLength;
    public final int mode;
    
    private CelldataRowVersion(int length, int esplit, int mode) {
        this.length = length;
        this.splitLength = esplit;
        this.mode = mode;
    }
    
    @Override
    public int length() {
        return length;
    }
    
    public int mode() {
        return mode;
    }
    
    /**
     * Pads values below 10 with a leading zero, so 7 gives "07" and 23 gives "23".
     */
    public static String byteDigitToString(byte b) {
        return b < 10 ? new StringBuilder("0")
                .append(b).toString() : String.valueOf(b);
    }
    
    /**
     * time must have at least six digit characters; each pair becomes one byte, so "235959" gives
     * 23, 59, 59.
     */
    public static byte[] timeToByteDigit(String time) {
        byte[] result = new byte[3];
        result[0] = (byte)Integer.parseInt(time.substring(0, 2));
        result[1] = (byte)Integer.parseInt(time.substring(2, 4));
        result[2] = (byte)Integer.parseInt(time.substring(4, 6));
        return result;
    }
    
    /**
     * Each constant supplies its own offsets for these methods, so a new constant must implement
     * all of them.
     */
    public abstract String getTabCode(byte[] arr, int start);
    public abstract String getHour(byte[] arr, int start);
    public abstract String getTime(byte[] arr, int start);
    public abstract String getCtlVersion(byte[] arr, int start);
    public abstract boolean between(byte[] arr, int start, TimeRange range);
    public abstract byte[] getScanCellRange(String tabCode, String cellId, String date, String hour);
    public abstract Filter getScanTimeFilter(String start, String end);
    public abstract void setSegmentScanRange(Scan scan, int segment,String tabCode, String start, String end);
    public abstract void setRegionScanRange(Scan scan, Integer start, Integer end);
    public abstract String toString(byte[] arr);
    public abstract String toString(byte[] arr, int start, int length);
}
