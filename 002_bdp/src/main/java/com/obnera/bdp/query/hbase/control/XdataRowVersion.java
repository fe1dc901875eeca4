/*
 * Reads fields from HBase row keys and builds scan bounds and filters for three key layouts. V1
 * and V11 use text keys: a zero-padded segment, a 2-character tab code at 4, a 6-character time at
 * 6, a mark character at 12, the control version at 13, and then the identity, as
 * getScanIdentityFilter's pattern expects. V2 uses a binary key made of a segment short, a tab
 * byte, an 8-byte identity, three time bytes at 11 and a control byte at 14. V11 delegates its
 * readers to V1, which works only because V11 writes an extra "0" that keeps every field at V1's
 * offsets. Static helpers format segment prefixes, cut identity suffixes and turn six-digit times
 * into bytes.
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
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SubRowFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Hash;

public enum XdataRowVersion implements HRowVersion {
    /**
     * Arguments are length 31, splitLength 4 and mode 10000, so segment prefixes are four digits,
     * 0000 to 9999.
     */
    V1(31, 4, 10000) {
        @Override
        public String getTabCode(byte[] row, int rowOffset) {
            return Bytes.toString(row, rowOffset + 4, 2);
        }

        @Override
        public String getHour(byte[] row, int rowOffset) {
            // The hour is the first two of the six time characters at offset 6; getTime returns
            // all six.
            return Bytes.toString(row, rowOffset + 6, 2);
        }

        @Override
        public String getTime(byte[] row, int rowOffset) {
            return Bytes.toString(row, rowOffset + 6, 6);
        }

        @Override
        public String getCtlVersion(byte[] row, int rowOffset) {
            // The control version is the single character at offset 13.
            return Bytes.toString(row, rowOffset + 13, 1);
        }

        @Override
        public boolean between(byte[] row, int rowOffset, TimeRange timeRange) {
            // Compares the six time characters at offset 6 with the range's original start and
            // end, half-open; text digits of equal width compare in numeric order.
            if(Bytes.compareTo(row, rowOffset + 6, 6, timeRange.getOriginalStart(), 0, 6) >= 0 &&
                    Bytes.compareTo(row, rowOffset + 6, 6, timeRange.getOriginalEnd(), 0, 6) < 0) {
                return true;
            }
            return false;
        }

        @Override
        public byte[] getScanIdentityRange(String biztab, String identity, String time) {
            // The last splitLength characters of the identity take the segment's place, e.g.
            // identity "987654321", biztab "07", time "093000" give "432107093000"; an identity
            // shorter than 4 characters makes substring throw.
            return Bytes.toBytes(getIdentityFormatPrefix(identity, splitLength) + biztab + time);
        }

        /**
         *  当identity长度为15位时 rowkey 中的标记为 1，否则为 2
         */
        @Override
        public Filter getScanIdentityFilter(String identity) {
            // The pattern needs six digits (segment and tab), six characters of any kind (time),
            // the mark and one digit (control version) at offsets 12 and 13, then the identity;
            // the ^ anchor fixes the identity at offset 14.
            String regexStr = identity.length() == 15 ?
                    "^\\d{6}.{6}" + "1\\d{1}" +
                            identity + ".*$" : "^\\d{6}.{6}" + "2\\d{1}" +
                    identity + ".*$";
            RowFilter rowfilter = new RowFilter(
                    CompareFilter.CompareOp.EQUAL, new RegexStringComparator(regexStr)
            );
            return rowfilter;
        }

        @Override
        public Filter getScanTimeFilter(String startTime, String endTime) {
            // Returns null, and V11 delegates here, so neither text layout supplies a time filter.
            return null;
        }

        @Override
        public void setSegmentScanRange(Scan scan, int segment, String biztab, String boundaryLow, String boundaryHigh) {
            // Boundaries are appended as given, e.g. segment 7, biztab "07", boundaryLow "090000"
            // give start row "000707090000".
            String segFormat = getSegmentFormatPrefix(segment, splitLength);
            if(boundaryLow != null) {
                scan.setStartRow(Bytes.toBytes(segFormat + biztab + boundaryLow));
            }
            if(boundaryHigh != null) {
                scan.setStopRow(Bytes.toBytes(segFormat + biztab + boundaryHigh));
            }
        }

        @Override
        public void setRegionScanRange(Scan scan, Integer boundaryLow, Integer boundaryHigh) {
            if(boundaryLow != null) {
                scan.setStartRow(Bytes.toBytes(getSegmentFormatPrefix(boundaryLow, splitLength)));
            }
            // No stop row when boundaryHigh equals mode: 10000 would format as "10000", which
            // sorts before "9999" as text, so the last region runs on to the table's end; the
            // unboxed value is what is compared.
            if(boundaryHigh != null && boundaryHigh != mode) {
                scan.setStopRow(Bytes.toBytes(getSegmentFormatPrefix(boundaryHigh, splitLength)));
            }
        }

        @Override
        public String toString(byte[] row) {
            // Text keys are decoded as strings.
            return Bytes.toString(row);
        }

        @Override
        public String toString(byte[] row, int offset, int length) {
            return Bytes.toString(row, offset, length);
        }
    },
    /**
     * Arguments are length 31, splitLength 3 and mode 1000; every reader delegates to V1.
     */
    V11(31, 3, 1000) {
        @Override
        public String getTabCode(byte[] row, int rowOffset) {
            return V1.getTabCode(row, rowOffset);
        }

        @Override
        public String getHour(byte[] row, int rowOffset) {
            return V1.getHour(row, rowOffset);
        }

        @Override
        public String getTime(byte[] row, int rowOffset) {
            return V1.getTime(row, rowOffset);
        }

        @Override
        public String getCtlVersion(byte[] row, int rowOffset) {
            return  V1.getCtlVersion(row, rowOffset);
        }

        @Override
        public boolean between(byte[] row, int rowOffset, TimeRange timeRange) {
            return V1.between(row, rowOffset, timeRange);
        }

        @Override
        public byte[] getScanIdentityRange(String biztab, String identity, String time) {
            // The "0" after the 3-character identity suffix fills offset 3, so tab and time sit at
            // offsets 4 and 6 as in V1; e.g. identity "987654321" gives "321" + "0" + biztab +
            // time.
            return Bytes.toBytes(getIdentityFormatPrefix(identity, splitLength) + "0" + biztab + time);
        }

        @Override
        public Filter getScanIdentityFilter(String identity) {
            return V1.getScanIdentityFilter(identity);
        }

        @Override
        public Filter getScanTimeFilter(String startTime, String endTime) {
            return V1.getScanTimeFilter(startTime, endTime);
        }

        @Override
        public void setSegmentScanRange(Scan scan, int segment, String biztab, String boundaryLow, String boundaryHigh) {
            // The same "0" follows the 3-digit segment: segment 7 gives "0070".
            String segFormat = getSegmentFormatPrefix(segment, splitLength) + "0";
            if(boundaryLow != null) {
                scan.setStartRow(Bytes.toBytes(segFormat + biztab + boundaryLow));
            }
            if(boundaryHigh != null) {
                scan.setStopRow(Bytes.toBytes(segFormat + biztab + boundaryHigh));
            }
        }

        @Override
        public void setRegionScanRange(Scan scan, Integer boundaryLow, Integer boundaryHigh) {
            if(boundaryLow != null) {
                // The region prefix has no trailing "0", yet "007" still sorts before every key
                // starting with "0070"; a stop at mode 1000 is skipped because "1000" sorts before
                // "999".
                scan.setStartRow(Bytes.toBytes(getSegmentFormatPrefix(boundaryLow, splitLength)));
            }
            if(boundaryHigh != null && boundaryHigh != mode) {
                scan.setStopRow(Bytes.toBytes(getSegmentFormatPrefix(boundaryHigh, splitLength)));
            }
        }

        @Override
        public String toString(byte[] row) {
            return V1.toString(row);
        }

        @Override
        public String toString(byte[] row, int offset, int length) {
            return V1.toString(row, offset, length);
        }
    },
    /**
     * Arguments are length 22, splitLength 2 and mode 1000; this layout is binary.
     */
    V2(22, 2, 1000) {
        @Override
        public String getTabCode(byte[] row, int rowOffset) {
            // The tab code is the byte at offset 2, rendered as at least two digits.
            return byteDigitToString(row[rowOffset + 2]);
        }

        @Override
        public String getHour(byte[] row, int rowOffset) {
            return byteDigitToString(row[rowOffset + 11]);
        }

        @Override
        public String getTime(byte[] row, int rowOffset) {
            // Bytes 11 to 13 are each padded to two digits: 9, 5 and 30 give "090530".
            return byteDigitToString(row[rowOffset + 11]) +
                    byteDigitToString(row[rowOffset + 12]) +
                    byteDigitToString(row[rowOffset + 13]);
        }

        @Override
        public String getCtlVersion(byte[] row, int rowOffset) {
            // The control version is the low four bits of byte 14.
            return String.valueOf(row[rowOffset + 14] & 15);
        }

        @Override
        public boolean between(byte[] row, int rowOffset, TimeRange timeRange) {
            // Compares the 3 bytes at offset 11 with getStart and getEnd rather than the original
            // forms, so those must be in the same three-byte form for the test to follow time
            // order; half-open.
            if(Bytes.compareTo(row, rowOffset + 11, 3, timeRange.getStart(), 0, 3) >= 0 &&
                    Bytes.compareTo(row, rowOffset + 11, 3, timeRange.getEnd(), 0, 3) < 0) {
                return true;
            }
            return false;
        }
        @Override
        public byte[] getScanIdentityRange(String biztab, String identity, String time) {
            // Builds 14 bytes: a segment from the hash of the biztab+identity string modulo 1000,
            // the tab byte, the identity long, then three time bytes, e.g. "093000" gives 9, 30,
            // 0; time needs six digits.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(length);
            byte[] valueHead = Bytes.toBytes(biztab + identity);
            short seg  = (short) (Math.abs(Hash.getInstance(2).hash(valueHead)) % mode);
            byteBuffer.putShort(seg);
            byteBuffer.put((byte) Integer.parseInt(biztab));
            byteBuffer.putLong(Long.parseLong(identity));
            byteBuffer.put((byte) Integer.parseInt(time.substring(0, 2)));
            byteBuffer.put((byte) Integer.parseInt(time.substring(2, 4)));
            byteBuffer.put((byte) Integer.parseInt(time.substring(4, 6)));
            byteBuffer.flip();
            byte[] bytes = new byte[14];
            byteBuffer.get(bytes);
            return bytes;
        }

        @Override
        public Filter getScanIdentityFilter(String identity) {
            // V2 has no identity regex filter and returns null.
            return null;
        }

        @Override
        public Filter getScanTimeFilter(String startTime, String endTime) {
            // timeToByteDigit puts both times into the 3-byte form stored at offset 11; the two
            // filters together keep rows with start <= time < end.
            byte[] start = timeToByteDigit(startTime);
            SubRowFilter startFilter = new SubRowFilter(CompareFilter.CompareOp.GREATER_OR_EQUAL,
                    new BinaryComparator(start), 11, 3);
            byte[] end = timeToByteDigit(endTime);
            SubRowFilter endFilter = new SubRowFilter(CompareFilter.CompareOp.LESS,
                    new BinaryComparator(end), 11, 3);
            return new FilterList(FilterList.Operator.MUST_PASS_ALL, startFilter, endFilter);
        }

        @Override
        public void setSegmentScanRange(Scan scan, int segment, String biztab, String boundaryLow, String boundaryHigh) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(length);
            // Only whether each boundary is null matters; the keys cover identities 0 to
            // Long.MAX_VALUE under one segment and tab byte, with HBase's stop row exclusive.
            if(boundaryLow != null) {
                byteBuffer.putShort((short) segment);
                byteBuffer.put((byte) Integer.parseInt(biztab));
                byteBuffer.putLong(0);
                byteBuffer.flip();
                byte[] bytes = new byte[11];
                byteBuffer.get(bytes);
                scan.setStartRow(bytes);
            }
            if(boundaryHigh != null) {
                // clear rewinds the buffer after the earlier flip and get, so the stop key starts
                // at byte 0.
                byteBuffer.clear();
                byteBuffer.putShort((short) segment);
                byteBuffer.put((byte) Integer.parseInt(biztab));
                byteBuffer.putLong(Long.MAX_VALUE);
                byteBuffer.flip();
                byte[] bytes = new byte[11];
                byteBuffer.get(bytes);
                scan.setStopRow(bytes);
            }
        }

        @Override
        public void setRegionScanRange(Scan scan, Integer boundaryLow, Integer boundaryHigh) {
            // Big-endian shorts match the 2-byte segment and sort numerically, so 1000 (0x03E8)
            // stays after 999 and no mode check is needed, unlike the text layouts.
            if(boundaryLow != null) {
                scan.setStartRow(Bytes.toBytes(boundaryLow.shortValue()));
            }
            if(boundaryHigh != null) {
                scan.setStopRow(Bytes.toBytes(boundaryHigh.shortValue()));
            }
        }

        @Override
        public String toString(byte[] row) {
            // Binary keys are rendered as hex.
            return Bytes.toHex(row);
        }

        @Override
        public String toString(byte[] row, int offset, int length) {
            return Bytes.toHex(Bytes.copy(row, offset, length));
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
     * Modulus for V2's segment hash, and the region upper bound that the text layouts leave open.
     */
    public final int mode;


    public static void main(String[] args) {

    }

    XdataRowVersion(int length, int splitLength, int mode) {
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

    @Override
    public abstract String getTabCode (byte[] row, int rowOffset);

    public abstract String getHour(byte[] row, int rowOffset);

    public abstract String getTime(byte[] row, int rowOffset);

    @Override
    public abstract String getCtlVersion(byte[] row, int rowOffset);

    @Override
    public abstract boolean between(byte[] row, int rowOffset, TimeRange timeRange);

    /**
     * 使用 biztab + identity + time 的模式来进行 startRow 和 stopRow 的确定
     */
    public abstract byte[] getScanIdentityRange(String biztab, String identity, String time);

    public abstract Filter getScanIdentityFilter(String identity);

    public abstract Filter getScanTimeFilter(String startTime, String endTime);

    public abstract void setSegmentScanRange(Scan scan, int segment, String biztab, String boundaryLow, String boundaryHigh);

    public abstract void setRegionScanRange(Scan scan, Integer boundaryLow, Integer boundaryHigh);

    @Override
    public abstract String toString(byte[] row);

    public abstract String toString(byte[] row, int offset, int length);

    public static String byteDigitToString(byte byt) {
        // Pads values below 10 with a leading zero: 7 gives "07".
        int digit = byt;
        return digit < 10? "0" + digit : String.valueOf(digit);
    }

    private static final String FORMAT4 = "%04d";
    private static final String FORMAT3 = "%03d";

    protected static String getSegmentFormatPrefix(int segment, int length) {
        // splitLength 3 selects "%03d" and any other value "%04d": 42 gives "042" or "0042"; wider
        // numbers are not cut, so 10000 stays "10000".
        if(length == 3) {
            return String.format(FORMAT3, segment);
        } else {
            return String.format(FORMAT4, segment);
        }
    }

    protected static String getIdentityFormatPrefix(String identity, int length) {
        // Returns the last length characters; it needs identity.length() >= length, or substring
        // throws StringIndexOutOfBoundsException.
        return identity.substring(identity.length() - length);
    }

    public static byte[] timeToByteDigit(String time) {
        // Splits the first six characters into three two-digit bytes: "093000" gives {9, 30, 0};
        // any later characters are ignored, and non-digits throw NumberFormatException.
        byte[] byt = new byte[3];
        byt[0] = (byte) Integer.parseInt(time.substring(0, 2));
        byt[1] = (byte) Integer.parseInt(time.substring(2, 4));
        byt[2] = (byte) Integer.parseInt(time.substring(4, 6));
        return byt;
    }
}
