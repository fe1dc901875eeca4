/*
 * Reads fields out of binary HBase row keys, and builds scan bounds and filters for them, for a
 * single layout, V1. In that layout a 2-byte segment (a hash of domain plus identity, modulo mode)
 * comes first. It is followed by a domain byte, an 8-byte first identity at offset 3, an 8-byte
 * time at 11, an 8-byte second identity at 19, a tab-code byte at 27, and a byte at 28 that packs
 * the row mark and the control version. Readers take the row array plus the offset where the key
 * starts, so they also work on keys inside larger buffers. The scan helpers use the same offsets
 * as the readers.
 */
package com.obnera.bdp.query.hbase.control;

import com.obnera.bdp.common.condition.CompareAttachment;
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

public enum SmdataRowVersion implements HRowVersion {
    /**
     * Arguments are length 33 (capacity of the scratch buffers), splitLength 2 and mode 1000, so
     * the segment is a hash remainder below 1000.
     */
    V1(33, 2, 1000) {
        @Override
        public String getDomainCode(byte[] row, int rowOffset) {
            return String.valueOf(row[rowOffset + 2]);
        }

        @Override
        public String getTabCode(byte[] row, int rowOffset) {
            // The tab code is byte 27 rendered as at least two digits, e.g. 3 becomes "03".
            return byteDigitToString(row[rowOffset + 27]);
        }

        @Override
        public int getRowMark(byte[] row, int rowOffset) {
            // Mask 240 keeps the high four bits and the shift moves them down: byte 0x5A gives row
            // mark 5, and mask 15 in getCtlVersion gives control version "10".
            return ((row[rowOffset + 28] & 240) >> 4);
        }

        @Override
        public String getCtlVersion(byte[] row, int rowOffset) {
            return String.valueOf(row[rowOffset + 28] & 15);
        }

        @Override
        public boolean between(byte[] row, int rowOffset, TimeRange timeRange) {
            // Compares the 8-byte time at offset 11 with the range's original start and end as
            // unsigned bytes, a half-open test where the start is included and the end is
            // excluded.
            if(Bytes.compareTo(row, rowOffset + 11, 8, timeRange.getOriginalStart(), 0, 8) >= 0 &&
                    Bytes.compareTo(row, rowOffset + 11, 8, timeRange.getOriginalEnd(), 0, 8) < 0) {
                return true;
            }
            return false;
        }

        @Override
        public byte[] getScanIdentityRange(String domain, String identity, long time) {
            // Builds the 19-byte prefix segment, domain, identity, time; equal domain and identity
            // strings always hash to the same segment, e.g. domain "5", identity "42" hash the
            // bytes of "542", then byte 5, long 42 and the time follow.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(length);
            byte[] valueHead = Bytes.toBytes(domain + identity);
            short seg  = (short) (Math.abs(Hash.getInstance(2).hash(valueHead)) % mode);
            byteBuffer.putShort(seg);
            // The cast keeps only the low 8 bits, so domain "300" is stored as 44; domain and
            // identity must parse as numbers or a NumberFormatException escapes.
            byteBuffer.put((byte) Integer.parseInt(domain));
            byteBuffer.putLong(Long.parseLong(identity));
            byteBuffer.putLong(time);
            // flip sets the limit to the 19 bytes written so get copies them from the start; the
            // 33-byte capacity is not filled here.
            byteBuffer.flip();
            byte[] bytes = new byte[19];
            byteBuffer.get(bytes);
            return bytes;
        }

        @Override
        public CompareAttachment createSubRowCompareAttachment() {
            // 19 and 8 are the same offset and width that getSecondIdentity reads.
            return new CompareAttachment.HbaseSubRowCompareAttachment(19, 8);
        }

        @Override
        public Filter getScanTimeFilter(long startTime, long endTime) {
            // Both SubRowFilters read the 8 bytes at offset 11, the time field; MUST_PASS_ALL
            // keeps rows with startTime <= time < endTime in byte order, the same half-open rule
            // as between.
            byte[] start = Bytes.toBytes(startTime);
            SubRowFilter startFilter = new SubRowFilter(CompareFilter.CompareOp.GREATER_OR_EQUAL,
                    new BinaryComparator(start), 11, 8);
            byte[] end = Bytes.toBytes(endTime);
            SubRowFilter endFilter = new SubRowFilter(CompareFilter.CompareOp.LESS,
                    new BinaryComparator(end), 11, 8);
            return new FilterList(FilterList.Operator.MUST_PASS_ALL, startFilter, endFilter);
        }

        @Override
        public void setSegmentScanRange(Scan scan, int segment, String domain, Long boundaryLow, Long boundaryHigh) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(length);
            // Only whether each boundary is null matters; the start row is segment, domain, long 0
            // and the stop row the same with Long.MAX_VALUE, so the scan spans the first
            // identities of one segment and domain, HBase's stop row being exclusive.
            if(boundaryLow != null) {
                byteBuffer.putShort((short) segment);
                byteBuffer.put((byte) Integer.parseInt(domain));
                byteBuffer.putLong(0);
                byteBuffer.flip();
                byte[] bytes = new byte[11];
                byteBuffer.get(bytes);
                scan.setStartRow(bytes);
            }
            if(boundaryHigh != null) {
                // clear resets position and limit after the flip and get above, so the stop key is
                // written from byte 0 again.
                byteBuffer.clear();
                byteBuffer.putShort((short) segment);
                byteBuffer.put((byte) Integer.parseInt(domain));
                byteBuffer.putLong(Long.MAX_VALUE);
                byteBuffer.flip();
                byte[] bytes = new byte[11];
                byteBuffer.get(bytes);
                scan.setStopRow(bytes);
            }
        }

        @Override
        public void setRegionScanRange(Scan scan, Integer boundaryLow, Integer boundaryHigh) {
            // Region bounds are segment numbers written as 2-byte big-endian shorts, the same
            // prefix every key starts with; e.g. 500 becomes 0x01F4.
            if(boundaryLow != null) {
                scan.setStartRow(Bytes.toBytes(boundaryLow.shortValue()));
            }
            if(boundaryHigh != null) {
                scan.setStopRow(Bytes.toBytes(boundaryHigh.shortValue()));
            }
        }

        @Override
        public String toString(byte[] row) {
            // Keys are binary, so both toString forms render hex.
            return Bytes.toHex(row);
        }

        @Override
        public String toString(byte[] row, int offset, int length) {
            return Bytes.toHex(Bytes.copy(row, offset, length));
        }

        @Override
        public long getFirstIdentity(byte[] row, int offset) {
            // The first identity is the long at offset 3, just after the segment and domain bytes.
            return Bytes.toLong(row, offset + 3, 8);
        }

        @Override
        public long getSecondIdentity(byte[] row, int offset) {
            return Bytes.toLong(row, offset + 19, 8);
        }
    }
    ;

    /**
     * rowkey 的控制长度
     */
    public final int length;

    /**
     * 用于切分区域使用
     */
    public final int splitLength;

    /**
     * Modulus for the segment hash in getScanIdentityRange.
     */
    public final int mode;


    SmdataRowVersion(int length, int splitLength, int mode) {
        this.length = length;
        this.splitLength = splitLength;
        this.mode = mode;
    }

    public int length() {
        return this.length;
    }

    public int mode() {
        return this.mode;
    }

    public abstract String getDomainCode (byte[] row, int rowOffset) ;

    @Override
    public abstract String getTabCode (byte[] row, int rowOffset);

    /**
     * V1 overrides neither getHour nor getTime, so for this layout both always throw.
     */
    public String getHour(byte[] row, int rowOffset) {
        throw new RuntimeException("不支持此方法");
    }

    public String getTime(byte[] row, int rowOffset) {
        throw new RuntimeException("不支持此方法");
    }

    public abstract int getRowMark(byte[] row, int rowOffset);

    @Override
    public abstract String getCtlVersion(byte[] row, int rowOffset);

    @Override
    public abstract boolean between(byte[] row, int rowOffset, TimeRange timeRange);

    /**
     * 使用 domainCode + identity + time 的模式来进行 startRow 和 stopRow 的确定
     */
    public abstract byte[] getScanIdentityRange(String domainCode, String identity, long time);

    public abstract CompareAttachment createSubRowCompareAttachment();

    public abstract Filter getScanTimeFilter(long startTime, long endTime);

    public abstract void setSegmentScanRange(Scan scan, int segment, String coreTab, Long boundaryLow, Long boundaryHigh);

    public abstract void setRegionScanRange(Scan scan, Integer boundaryLow, Integer boundaryHigh);

    @Override
    public abstract String toString(byte[] row);

    public abstract String toString(byte[] row, int offset, int length);

    public abstract long getFirstIdentity(byte[] row, int offset);

    public abstract long getSecondIdentity(byte[] row, int offset);

    /**
     * byte 类型的数字转换为 String
     */
    public static String byteDigitToString(byte byt) {
        // Pads values below 10 with a leading zero: 7 gives "07", 27 stays "27".
        int digit = byt;
        return digit < 10? "0" + digit : String.valueOf(digit);
    }
}
