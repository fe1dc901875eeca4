package org.apache.hadoop.hbase.filter;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.MyFilterProtos;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * This filter is a row filter for sub offset and length of row key
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class SubRowFilter extends CompareFilter {

    /**
     * Per-row verdict, set by filterRowKey and cleared by reset.
     */
    private boolean filterOutRow = false;

    private int subOffset;

    private int subLength;

    /**
     * Constructor.
     * 
     * @param rowCompareOp
     *            the compare op for row matching
     * @param rowComparator
     *            the comparator for row matching
     * @param subOffset
     *            offset of the compared part within the row key
     * @param subLength
     *            length of the compared part of the row key
     */
    public SubRowFilter(final CompareOp rowCompareOp, final ByteArrayComparable rowComparator,
            int subOffset, int subLength) {
        super(rowCompareOp, rowComparator);
        this.subOffset = subOffset;
        this.subLength = subLength;
    }

    @Override
    public void reset() {
        this.filterOutRow = false;
    }

    @Override
    public ReturnCode filterKeyValue(Cell v) {
        // Once the key has rejected the row, every remaining cell skips to the next row.
        if (this.filterOutRow) {
            return ReturnCode.NEXT_ROW;
        }
        return ReturnCode.INCLUDE;
    }

    @Override
    public boolean filterRowKey(byte[] data, int offset, int length) {
        // Compares only subLength bytes starting subOffset into the key. For example, offset 2 and
        // length 4 on key "ab1234xy" compare "1234". subOffset + subLength must not exceed the key
        // length. doCompare returns true when the row should be dropped.
        if (doCompare(this.compareOp, this.comparator, data, offset + subOffset, subLength)) {
            // This only ever sets the flag, never clears it. A rejection lasts until reset.
            this.filterOutRow = true;
        }
        return this.filterOutRow;
    }

    @Override
    public boolean filterRow() {
        return this.filterOutRow;
    }

    /**
     * Expects four arguments in order: operator, comparator, offset and length.
     */
    public static Filter createFilterFromArguments(ArrayList<byte[]> filterArguments) {
        CompareFilter.CompareOp compareOp = ParseFilter.createCompareOp(filterArguments.get(0));
        ByteArrayComparable comparator = ParseFilter.createComparator(ParseFilter
                .removeQuotesFromByteArray(filterArguments.get(1)));
        int subOffset = ParseFilter.convertByteArrayToInt(filterArguments.get(2));
        int subLength = ParseFilter.convertByteArrayToInt(filterArguments.get(3));

        return new SubRowFilter(compareOp, comparator, subOffset, subLength);
    }

    /**
     * @return The filter serialized using pb
     */
    @Override
    public byte[] toByteArray() {
        MyFilterProtos.SubRowFilter.Builder builder = MyFilterProtos.SubRowFilter.newBuilder();

        // Operator and comparator travel in the base message. The offset and length are separate
        // fields.
        builder.setCompareFilter(super.convert());
        builder.setSubOffset(this.subOffset);
        builder.setSubLength(this.subLength);
        return builder.build().toByteArray();
    }

    /**
     * @param pbBytes
     *            A pb serialized {@link SubRowFilter} instance
     * @return An instance of {@link SubRowFilter} made from <code>bytes</code>
     * @throws DeserializationException
     * @see #toByteArray
     */
    public static SubRowFilter parseFrom(final byte[] pbBytes) throws DeserializationException {
        MyFilterProtos.SubRowFilter proto;
        try {
            proto = MyFilterProtos.SubRowFilter.parseFrom(pbBytes);
        } catch (InvalidProtocolBufferException e) {
            throw new DeserializationException(e);
        }
        final CompareOp valueCompareOp = CompareOp.valueOf(proto.getCompareFilter().getCompareOp()
                .name());
        ByteArrayComparable valueComparator = null;
        try {
            // The comparator is optional in the message. When it is absent, the filter is built
            // with null.
            if (proto.getCompareFilter().hasComparator()) {
                valueComparator = ProtobufUtil.toComparator(proto.getCompareFilter().getComparator());
            }
        } catch (IOException ioe) {
            throw new DeserializationException(ioe);
        }
        return new SubRowFilter(valueCompareOp, valueComparator, proto.getSubOffset(),
                proto.getSubLength());
    }

    /**
     * @param o
     * @return true if and only if the fields of the filter that are serialized
     *         are equal to the corresponding fields in other. Used for testing.
     */
    @Override
    boolean areSerializedFieldsEqual(Filter o) {
        if (o == this)
            return true;
        if (!(o instanceof SubRowFilter))
            return false;

        SubRowFilter other = (SubRowFilter) o;
        // The base class checks operator and comparator. The offset and length must also be equal.
        return other != null && super.areSerializedFieldsEqual(other)
                && this.subOffset == other.subOffset && this.subLength == other.subLength;
    }

    @Override
    public String toString() {
        return String.format("%s (%s, %s, %s, %s)", this.getClass().getSimpleName(), this.compareOp.name(),
                Bytes.toStringBinary(this.comparator.getValue()), this.subOffset, this.subLength);
    }
}
