package org.apache.hadoop.hbase.filter;

import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.protobuf.generated.MyFilterProtos;
import org.apache.hadoop.hbase.util.ByteStringer;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Tests one named field of a row, read through an HDataContext instead of the cell bytes. The
 * context must be set, by setDataContext or parseFrom, before filterKeyValue runs.
 */
public class SimpleColumnFilter extends FilterBase {
    
    static final Log LOG = LogFactory.getLog(SimpleColumnFilter.class);

    protected byte[] columnFamily;
    protected String column;
    protected CompareFilter.CompareOp compareOp;
    protected ByteArrayComparable comparator;
    
    private NullComparator nullComparator;
    private MultipleValueComparator multiComparator;

    /**
     * Defaults to dropping rows that lack the field.
     */
    protected boolean filterIfMissing = true;
    
    private HDataContext dataContext;

    /**
     * Per-row state, cleared by reset. foundColumn means the field existed and matchedColumn means
     * a value passed.
     */
    protected boolean foundColumn = false;
    protected boolean matchedColumn = false;

    /**
     * Constructor for binary compare of the value of a single column. e.g. =,
     * !=, >, >=, <, <=
     * <p>
     *
     * @param family
     *            name of column family
     * @param column
     *            name of column qualifier
     * @param compareOp
     *            operator
     * @param comparator
     *            Comparator for value
     */
    public SimpleColumnFilter(final byte[] family, final byte[] column, final CompareFilter.CompareOp compareOp,
            final ByteArrayComparable comparator) {
        this.columnFamily = family;
        // Stored as a String using the platform charset. convert() encodes it back with getBytes.
        this.column = new String(column);
        this.compareOp = compareOp;
        this.comparator = comparator;
        // Typed references let filterKeyValue choose the lookup and the handling of absent fields.
        if (comparator instanceof NullComparator) {
            nullComparator = (NullComparator) comparator;        
        } else if (comparator instanceof MultipleValueComparator) {
            multiComparator = (MultipleValueComparator) comparator;
        }
    }

    /**
     * @return the family
     */
    public byte[] getFamily() {
        return columnFamily;
    }

    /**
     * @return the column
     */
    public String getColumn() {
        return column;
    }
    
    public void setDataContext(HDataContext dataContext){
        this.dataContext = dataContext;
    }

    /**
     * @return the compareOp
     */
    public CompareFilter.CompareOp getOperator() {
        return compareOp;
    }

    /**
     * @return the comparator
     */
    public ByteArrayComparable getComparator() {
        return comparator;
    }

    @Override
    public ReturnCode filterKeyValue(Cell c) {

        // The multi-value comparator needs the raw text to match its string set. Other comparators
        // get getBytes, where numeric fields are 8-byte encodings, so "9" sorts below "10".
        byte[] v = (multiComparator != null) ? dataContext.getStringBytes(column) : dataContext.getBytes(column);
        if(v == null){
            if (nullComparator != null) {
                // With a NullComparator, an absent field is compared as a null array of length 0.
                // A comparison that passes counts as a match.
                if (filterColumnValue(v, 0, 0)) {
                    return ReturnCode.NEXT_ROW;
                }
                matchedColumn = true;
                return ReturnCode.INCLUDE;
            } else {
                // Without a NullComparator, an absent field skips the row at once unless
                // filterIfMissing is false.
                return filterIfMissing ? ReturnCode.NEXT_ROW : ReturnCode.INCLUDE;
            }
        } else {
        	// Set even when the value later fails, so filterRow decides on matchedColumn instead
        	// of filterIfMissing.
        	foundColumn = true;            
            if (filterColumnValue(v, 0, v.length)) {
                return ReturnCode.NEXT_ROW;
            }

            matchedColumn = true;
            return ReturnCode.INCLUDE;     
        }
    }

    /**
     * Returns true when the cell should be filtered out. The comparator result is its own value
     * relative to the cell's. For example, with comparator value 5 and cell 3 the result is
     * positive, so LESS keeps the cell.
     */
    private boolean filterColumnValue(final byte[] data, final int offset, final int length) {
        int compareResult = this.comparator.compareTo(data, offset, length);
        switch (compareOp) {
        case LESS:
            return compareResult <= 0;
        case LESS_OR_EQUAL:
            return compareResult < 0;
        case EQUAL:
            return compareResult != 0;
        case NOT_EQUAL:
            return compareResult == 0;
        case GREATER_OR_EQUAL:
            return compareResult > 0;
        case GREATER:
            return compareResult >= 0;
        default:
            // NO_OP and any other operator end here.
            throw new RuntimeException("Unknown Compare op " + compareOp.name());
        }
    }

    @Override
    public boolean filterRow() {
        // A field that was never seen, with no NullComparator, falls back to filterIfMissing.
        // Otherwise the row is dropped unless some value matched.
        return (!foundColumn && nullComparator == null) ? this.filterIfMissing : !matchedColumn;
    }

	@Override
	public boolean hasFilterRow() {
		// Must be true, or filterRow and its missing-field rule are never consulted.
		return true;
	}
    /**
     * Clears the per-row match state.
     */
    @Override
    public void reset() {
        foundColumn = false;
        matchedColumn = false;
    }

    /**
     * Get whether entire row should be filtered if column is not found.
     * 
     * @return true if row should be skipped if column not found, false if row
     *         should be let through anyway
     */
    public boolean getFilterIfMissing() {
        return filterIfMissing;
    }

    /**
     * Set whether entire row should be filtered if column is not found.
     * <p>
     * If true, the entire row will be skipped if the column is not found.
     * <p>
     * If false, the row will pass if the column is not found.
     * 
     * @param filterIfMissing
     *            flag
     */
    public void setFilterIfMissing(boolean filterIfMissing) {
        this.filterIfMissing = filterIfMissing;
    }
	/**
	 * Constructor from Arguments
	 * 
	 * @param filterArguments
	 * @return A SimpleColumnFilter
	 */
	public static Filter createFilterFromArguments(ArrayList<byte[]> filterArguments) {
		// Arguments are family, column, operator and comparator, plus an optional filterIfMissing
		// flag.
		Preconditions.checkArgument(filterArguments.size() == 4 || filterArguments.size() == 5,
				"Expected 4 or 5 but got: %s", filterArguments.size());
		byte[] family = ParseFilter.removeQuotesFromByteArray(filterArguments.get(0));
		byte[] column = ParseFilter.removeQuotesFromByteArray(filterArguments.get(1));
		CompareFilter.CompareOp compareOp = ParseFilter.createCompareOp(filterArguments.get(2));
		ByteArrayComparable comparator = ParseFilter.createComparator(ParseFilter
				.removeQuotesFromByteArray(filterArguments.get(3)));

		// These comparators only report equal or not equal, so ordering operators would give
		// meaningless results.
		if (comparator instanceof RegexStringComparator || comparator instanceof SubstringComparator) {
			if (compareOp != CompareFilter.CompareOp.EQUAL && compareOp != CompareFilter.CompareOp.NOT_EQUAL) {
				throw new IllegalArgumentException(
						"A regexstring comparator and substring comparator can only be used with EQUAL and NOT_EQUAL");
			}
		}

		Filter filter = new SimpleColumnFilter(family, column, compareOp, comparator);
		if (filterArguments.size() == 5) {
			boolean filterIfMissing = ParseFilter.convertByteArrayToBoolean(filterArguments.get(4));
			((SimpleColumnFilter) filter).setFilterIfMissing(filterIfMissing);
		}
		return filter;
	}
    /**
     * Family and column are optional in the message. The operator name must match an
     * HBaseProtos.CompareType name.
     */
    MyFilterProtos.SimpleColumnFilter convert() {
        MyFilterProtos.SimpleColumnFilter.Builder builder = MyFilterProtos.SimpleColumnFilter
                .newBuilder();
        if (this.columnFamily != null) {
            builder.setColumnFamily(ByteStringer.wrap(this.columnFamily));
        }
        if (this.column != null) {
            builder.setColumn(ByteStringer.wrap(this.column.getBytes()));
        }
        HBaseProtos.CompareType compareOp = HBaseProtos.CompareType.valueOf(this.compareOp.name());
        builder.setCompareOp(compareOp);
        builder.setComparator(ProtobufUtil.toComparator(this.comparator));
        builder.setFilterIfMissing(this.filterIfMissing);
        return builder.build();
    }

    public byte[] toByteArray() {
        return convert().toByteArray();
    }

    /**
     * @param pbBytes
     *            A pb serialized {@link SimpleColumnFilter} instance
     * @return An instance of {@link SimpleColumnFilter} made from
     *         <code>bytes</code>
     * @throws DeserializationException
     * @see #toByteArray
     */
    public static SimpleColumnFilter parseFrom(final byte[] pbBytes, HDataContext dataContext) throws DeserializationException {
    	LOG.info("SimpleColumnFilter.parseFrom*******************");
        MyFilterProtos.SimpleColumnFilter proto;
        try {
            proto = MyFilterProtos.SimpleColumnFilter.parseFrom(pbBytes);
        } catch (InvalidProtocolBufferException e) {
            throw new DeserializationException(e);
        }
        final CompareFilter.CompareOp compareOp = CompareFilter.CompareOp.valueOf(proto.getCompareOp().name());
        final ByteArrayComparable comparator;
        try {
            comparator = ProtobufUtil.toComparator(proto.getComparator());
        } catch (IOException ioe) {
            throw new DeserializationException(ioe);
        }
        
        // Absent family or column fields are passed on as null.
        SimpleColumnFilter simpleColumnFilter = new SimpleColumnFilter(proto.hasColumnFamily() ? proto
                .getColumnFamily().toByteArray() : null,
                proto.hasColumn() ? proto.getColumn().toByteArray() : null, compareOp, comparator);
        simpleColumnFilter.setFilterIfMissing(proto.getFilterIfMissing());
        // The data context is not serialized, so the caller supplies it on deserialization.
        // Filters built by the constructor or createFilterFromArguments have none until
        // setDataContext.
        simpleColumnFilter.setDataContext(dataContext);
        return simpleColumnFilter;
    }

    /**
     * @param o
     * @return true if and only if the fields of the filter that are serialized
     *         are equal to the corresponding fields in other. Used for testing.
     */
    boolean areSerializedFieldsEqual(Filter o) {
        if (o == this)
            return true;
        if (!(o instanceof SimpleColumnFilter))
            return false;

        SimpleColumnFilter other = (SimpleColumnFilter) o;
        // The data context takes no part in equality.
        return Bytes.equals(this.getFamily(), other.getFamily())
                && this.getColumn().equals(other.getColumn()) && this.compareOp.equals(other.compareOp)
                && this.getComparator().areSerializedFieldsEqual(other.getComparator())
                && this.getFilterIfMissing() == other.getFilterIfMissing();
    }

	@Override
	public boolean isFamilyEssential(byte[] name) {
		// When rows without the field are kept, every family is essential. Otherwise only the
		// filtered family is.
		return !filterIfMissing || Bytes.equals(name, columnFamily);
	}

    @Override
    public String toString() {
        return String.format("%s (%s, %s, %s, %s)", this.getClass().getSimpleName(), Bytes.toStringBinary(
                this.columnFamily), this.column, this.compareOp.name(), Bytes.toStringBinary(this.comparator.getValue()));
    }
}
