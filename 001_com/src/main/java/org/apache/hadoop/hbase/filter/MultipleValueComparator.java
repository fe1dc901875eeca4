package org.apache.hadoop.hbase.filter;

import com.obnera.bdp.common.util.BytesSplitter;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.generated.MyComparatorProtos;
import org.apache.hadoop.hbase.util.ByteStringer;

/**
 * Comparator that matches a cell value against a set of values. The set is
 * given as a single byte array whose entries are separated by
 * {@link #delimiter}. A value compares as 0 when it is contained in the set,
 * otherwise as 1.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class MultipleValueComparator extends ByteArrayComparable {

    static final Log LOG = LogFactory.getLog(MultipleValueComparator.class);

    /**
     * Separator between the entries of the packed value list. An entry that contains these bytes
     * is split apart.
     */
    public static final byte[] delimiter = BytesSplitter.hexStringToBytes("03ff");

    /**
     * Kept so that toByteArray can write it and parseFrom can rebuild the same splitter.
     */
    private int valueSize;

    /**
     * Entries are decoded with the platform charset. Duplicates collapse into one entry, and a
     * lookup matches only a whole entry.
     */
    private Set<String> valueSet = new HashSet<String>();

    /**
     * Constructor
     * 
     * @param value
     *            value in multiple value format
     * @param valueSize
     *            value size in multiple value format
     */
    public MultipleValueComparator(byte[] value, int valueSize) {
        super(value);
        this.valueSize = valueSize;
        // Any splitting failure is logged and rethrown unchecked, so construction fails rather
        // than leave a partly filled set.
        try {
            BytesSplitter bytesSplitter = new BytesSplitter(valueSize);
            List<byte[]> valueLst = bytesSplitter.tokens(value, delimiter);
            for (byte[] one : valueLst) {
                valueSet.add(new String(one));
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] getValue() {
        return this.value;
    }

    @Override
    public int compareTo(byte[] value, int offset, int length) {
        // The result is only ever 0 (member) or 1, never negative. With ordering operators it
        // therefore reflects only membership. The cell bytes must use the same charset as the
        // entries.
        if (valueSet.contains(new String(value, offset, length))) {
            return 0;
        } else
            return 1;
    }

    /**
     * @return The comparator serialized using pb
     */
    public byte[] toByteArray() {
        MyComparatorProtos.MultipleValueComparator.Builder builder = MyComparatorProtos.MultipleValueComparator
                .newBuilder();
        builder.setValue(ByteStringer.wrap(this.value));
        builder.setValueSize(this.valueSize);
        return builder.build().toByteArray();
    }

    /**
     * @param pbBytes
     *            A pb serialized {@link MultipleValueComparator} instance
     * @return An instance of {@link MultipleValueComparator} made from <code>bytes</code>
     * @throws DeserializationException
     * @see #toByteArray
     */
    public static MultipleValueComparator parseFrom(final byte[] pbBytes) throws DeserializationException {
        MyComparatorProtos.MultipleValueComparator proto;
        try {
            proto = MyComparatorProtos.MultipleValueComparator.parseFrom(pbBytes);
        } catch (InvalidProtocolBufferException e) {
            throw new DeserializationException(e);
        }
        // Re-splits the stored value, so the rebuilt set equals the original one.
        return new MultipleValueComparator(proto.getValue().toByteArray(), proto.getValueSize());
    }

    /**
     * @param other
     * @return true if and only if the fields of the comparator that are serialized are equal to the
     *         corresponding fields in other. Used for testing.
     */
    @Override
    boolean areSerializedFieldsEqual(ByteArrayComparable other) {
        if (other == this)
            return true;
        if (!(other instanceof MultipleValueComparator))
            return false;

        MultipleValueComparator comparator = (MultipleValueComparator) other;
        return super.areSerializedFieldsEqual(comparator);
    }

}
