/*
 * Evaluates a tree of HBase filters under AND or OR semantics. When the composite has a family and
 * qualifier, filterKeyValue first parses that cell's record into the shared HDataContext, which
 * the children read from. A context must therefore reach the whole tree through setDataContext
 * before any cell is filtered. toByteArray and parseFrom carry the operator, children, cell
 * location, field list, seperator and row length through the MyFilterProtos message. parseFrom
 * builds one fresh context and gives it to the rebuilt tree.
 */
package org.apache.hadoop.hbase.filter;

import com.obnera.bdp.common.config.FieldType;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.FilterProtos;
import org.apache.hadoop.hbase.protobuf.generated.MyFilterProtos;
import org.apache.hadoop.hbase.util.ByteStringer;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Combines child filters as FilterList does, over one HDataContext they share. When the family
 * and qualifier are set, the record in that cell is split into cellFields by the seperator and
 * put in the context before the children see the cell; other cells pass without the children.
 * A composite without family and qualifier (a nested one) only combines its children over the
 * context of the composite that holds it.
 */
public class CompositeFilter extends FilterBase {

    public static enum Operator {
        MUST_PASS_ALL,
        MUST_PASS_ONE
    }

    /**
     * MUST_PASS_ALL behaves as AND over the children and MUST_PASS_ONE as OR.
     */
    private Operator operator;
    private List<Filter> filters;

    /**
     * Records are parsed only when both columnFamily and columnQualifier are non-null. With either
     * one null, the composite only combines its children.
     */
    private byte[] columnFamily;
    private byte[] columnQualifier;
    /**
     * Field list, in record order, that HCellColumnGenerator.createRecordMap fills from the cell,
     * together with seperator and rowLength.
     */
    private List<HCellField> cellFields;
    private byte[] seperator;
    private int rowLength;

    /**
     * Null until setDataContext is called. It must be set before filterKeyValue meets the
     * configured cell, since that step writes into it.
     */
    private HDataContext dataContext;

    public CompositeFilter(Operator operator, List<Filter> filters) {
        this.operator = operator;
        this.filters = filters;
    }

    public void setColumnFamily(byte[] columnFamily) {
        this.columnFamily = columnFamily;
    }

    public void setColumnQualifier(byte[] columnQualifier) {
        this.columnQualifier = columnQualifier;
    }

    public void setCellFields(List<HCellField> cellFields) {
        this.cellFields = cellFields;
    }

    public void setSeperator(byte[] seperator) {
        this.seperator = seperator;
    }

    public void setRowLength(int rowLength) {
        this.rowLength = rowLength;
    }

    /**
     * Hands the context on to every child that reads one, nested composites included.
     */
    public void setDataContext(HDataContext dataContext) {
        // The composite keeps the context too, because filterKeyValue writes the parsed record
        // into it. Children of any other filter class get no context.
        this.dataContext = dataContext;
        for (Filter filter : filters) {
            if (filter instanceof SimpleColumnFilter) {
                ((SimpleColumnFilter) filter).setDataContext(dataContext);
            } else if (filter instanceof ExpressionColumnFilter) {
                ((ExpressionColumnFilter) filter).setDataContext(dataContext);
            } else if (filter instanceof CompositeFilter) {
                ((CompositeFilter) filter).setDataContext(dataContext);
            }
        }
    }

    @Override
    public void reset() throws IOException {
        // Only the children are reset. The context keeps the last parsed record until the next
        // matching cell replaces it.
        for (Filter filter : filters) {
            filter.reset();
        }
    }

    @Override
    public boolean filterRowKey(byte[] rowKey, int offset, int length) throws IOException {
        // Returns true to drop the row. MUST_PASS_ALL starts at false and any child that drops
        // sets true. MUST_PASS_ONE starts at true and any child that keeps the row sets false. The
        // loop does not stop early, so every child sees the key. For example, under ALL, children
        // answering false and true give true.
        boolean flag = operator == Operator.MUST_PASS_ONE;
        for (Filter filter : filters) {
            if (operator == Operator.MUST_PASS_ALL) {
                if (filter.filterAllRemaining() || filter.filterRowKey(rowKey, offset, length)) {
                    flag = true;
                }
            } else if (!filter.filterAllRemaining() && !filter.filterRowKey(rowKey, offset, length)) {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    public boolean filterAllRemaining() throws IOException {
        // ALL is finished as soon as one child is, while ONE goes on as soon as one child is not
        // finished. With an empty list, ALL gives false and ONE gives true.
        for (Filter filter : filters) {
            if (filter.filterAllRemaining()) {
                if (operator == Operator.MUST_PASS_ALL) {
                    return true;
                }
            } else if (operator == Operator.MUST_PASS_ONE) {
                return false;
            }
        }
        return operator == Operator.MUST_PASS_ONE;
    }

    @Override
    public ReturnCode filterKeyValue(Cell c) throws IOException {
        if (columnFamily != null && columnQualifier != null) {
            // Other cells are included without asking the children, so the context only ever holds
            // the configured cell's record.
            if (!CellUtil.matchingFamily(c, columnFamily) || !CellUtil.matchingQualifier(c, columnQualifier)) {
                return ReturnCode.INCLUDE;
            }
            // The record is parsed before the loop so that every child reads this cell's fields.
            dataContext.setDataMap(HCellColumnGenerator.createRecordMap(c, cellFields, seperator, rowLength));
        }

        // OR starts at SKIP, so a cell that no child includes is skipped. AND starts at INCLUDE
        // and can only be narrowed.
        ReturnCode rc = operator == Operator.MUST_PASS_ONE ? ReturnCode.SKIP : ReturnCode.INCLUDE;
        for (Filter filter : filters) {
            if (operator == Operator.MUST_PASS_ALL) {
                // Under AND, one finished child ends the whole row.
                if (filter.filterAllRemaining()) {
                    return ReturnCode.NEXT_ROW;
                }
                ReturnCode code = filter.filterKeyValue(c);
                switch (code) {
                // Falls through into INCLUDE's continue. This records the stronger code and moves
                // on, while any other code is returned at once and later children are not asked.
                case INCLUDE_AND_NEXT_COL:
                    rc = ReturnCode.INCLUDE_AND_NEXT_COL;
                case INCLUDE:
                    continue;
                default:
                    return code;
                }
            } else {
                // Under OR, finished children are ignored rather than ending the row.
                if (filter.filterAllRemaining()) {
                    continue;
                }
                switch (filter.filterKeyValue(c)) {
                case INCLUDE:
                    // A plain INCLUDE does not weaken an INCLUDE_AND_NEXT_COL already seen. For
                    // example, children answering SKIP then INCLUDE give INCLUDE, and all SKIP
                    // stays SKIP.
                    if (rc != ReturnCode.INCLUDE_AND_NEXT_COL) {
                        rc = ReturnCode.INCLUDE;
                    }
                    break;
                case INCLUDE_AND_NEXT_COL:
                    rc = ReturnCode.INCLUDE_AND_NEXT_COL;
                    break;
                default:
                    break;
                }
            }
        }
        return rc;
    }

    @Override
    public void filterRowCells(List<Cell> cells) throws IOException {
        for (Filter filter : filters) {
            // Each child may change the cell list in turn, in list order, whatever the operator.
            filter.filterRowCells(cells);
        }
    }

    @Override
    public boolean hasFilterRow() {
        for (Filter filter : filters) {
            if (filter.hasFilterRow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * ALL drops the row when any child drops it, and ONE keeps it as soon as any child keeps it.
     * With an empty list, ALL gives false and ONE gives true.
     */
    @Override
    public boolean filterRow() throws IOException {
        for (Filter filter : filters) {
            if (operator == Operator.MUST_PASS_ALL) {
                if (filter.filterRow()) {
                    return true;
                }
            } else if (!filter.filterRow()) {
                return false;
            }
        }
        return operator == Operator.MUST_PASS_ONE;
    }

    @Override
    public boolean isFamilyEssential(byte[] name) throws IOException {
        // The family is essential to the composite if any child reports it essential.
        for (Filter filter : filters) {
            if (filter.isFamilyEssential(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each child goes as its class name and its own bytes, the cell fields as name and type name.
     */
    @Override
    public byte[] toByteArray() throws IOException {
        MyFilterProtos.CompositeFilter.Builder builder = MyFilterProtos.CompositeFilter.newBuilder();
        // The operator is carried by constant name, so both enums must keep the same names.
        builder.setOperator(MyFilterProtos.CompositeFilter.Operator.valueOf(operator.name()));
        for (Filter filter : filters) {
            builder.addFilters(ProtobufUtil.toFilter(filter));
        }
        if (columnFamily != null) {
            builder.setColumnFamily(ByteStringer.wrap(columnFamily));
        }
        if (columnQualifier != null) {
            builder.setColumnQualifier(ByteStringer.wrap(columnQualifier));
        }
        // A null field list writes no fields, and parseFrom then sets an empty list.
        if (cellFields != null) {
            for (HCellField field : cellFields) {
                builder.addCellFields(MyFilterProtos.CellField.newBuilder()
                        .setColumn(field.getColumn()).setType(field.getType().name()));
            }
        }
        if (seperator != null) {
            builder.setSeperator(ByteStringer.wrap(seperator));
        }
        // rowLength is always written, even when it is 0.
        builder.setRowLength(rowLength);
        return builder.build().toByteArray();
    }

    /**
     * Children with a parseFrom(byte[], HDataContext) are rebuilt through it; the others as HBase
     * rebuilds any filter. The new composite then gives all of them one fresh context.
     */
    public static CompositeFilter parseFrom(final byte[] pbBytes) throws DeserializationException {
        MyFilterProtos.CompositeFilter proto;
        try {
            proto = MyFilterProtos.CompositeFilter.parseFrom(pbBytes);
        } catch (InvalidProtocolBufferException e) {
            throw new DeserializationException(e);
        }
        // One context is shared by the whole rebuilt tree, so nested composites and leaf filters
        // read the same record.
        HDataContext dataContext = new HDataContext();
        List<Filter> filters = new ArrayList<Filter>(proto.getFiltersCount());
        try {
            for (FilterProtos.Filter filter : proto.getFiltersList()) {
                Method parseFrom = null;
                try {
                    // Looks up a static parseFrom(byte[], HDataContext) on the child's class by
                    // reflection. A class that cannot be loaded fails here and leaves through the
                    // outer catch.
                    parseFrom = Class.forName(filter.getName()).getMethod("parseFrom", byte[].class, HDataContext.class);
                } catch (NoSuchMethodException e) {
                    // Rebuilt below without the context.
                }
                if (parseFrom != null) {
                    // The null receiver works because the method is static.
                    filters.add((Filter) parseFrom.invoke(null, filter.getSerializedFilter().toByteArray(), dataContext));
                } else {
                    filters.add(ProtobufUtil.toFilter(filter));
                }
            }
        } catch (Exception e) {
            // Any failure here becomes a DeserializationException, including a child's own failure
            // wrapped by invoke.
            throw new DeserializationException(e);
        }

        // Operator.valueOf stands outside the try, so an unknown name throws
        // IllegalArgumentException, not DeserializationException.
        CompositeFilter compositeFilter = new CompositeFilter(Operator.valueOf(proto.getOperator().name()), filters);
        if (proto.hasColumnFamily()) {
            compositeFilter.setColumnFamily(proto.getColumnFamily().toByteArray());
        }
        if (proto.hasColumnQualifier()) {
            compositeFilter.setColumnQualifier(proto.getColumnQualifier().toByteArray());
        }
        List<HCellField> cellFields = new ArrayList<HCellField>(proto.getCellFieldsCount());
        for (MyFilterProtos.CellField field : proto.getCellFieldsList()) {
            cellFields.add(new HCellField(field.getColumn(), FieldType.valueOf(field.getType())));
        }
        // Always set, possibly empty, so a rebuilt composite never has a null field list.
        compositeFilter.setCellFields(cellFields);
        if (proto.hasSeperator()) {
            compositeFilter.setSeperator(proto.getSeperator().toByteArray());
        }
        compositeFilter.setRowLength(proto.getRowLength());
        // Done last so that Simple, Expression and nested Composite children rebuilt through
        // ProtobufUtil also get the shared context.
        compositeFilter.setDataContext(dataContext);
        return compositeFilter;
    }

    @Override
    public String toString() {
        return String.format("%s %s (%s, %s) %s", this.getClass().getSimpleName(), this.operator,
                Bytes.toStringBinary(this.columnFamily), Bytes.toStringBinary(this.columnQualifier), this.filters);
    }
}
