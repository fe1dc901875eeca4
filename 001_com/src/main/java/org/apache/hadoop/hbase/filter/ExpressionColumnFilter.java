/*
 * Filters HBase rows by evaluating a JEXL expression against an HDataContext rather than against
 * the cell passed in. filterKeyValue checks that each listed column exists in the context, then
 * evaluates the expression and records the outcome in foundColumn and matchedColumn. filterRow
 * turns those flags into the row verdict, and reset clears them between rows. The data context is
 * not serialized, so it must be supplied through setDataContext or parseFrom before any cell is
 * filtered. convert and parseFrom carry the family, the expression text, the column list and
 * filterIfMissing through the protobuf form.
 */
package org.apache.hadoop.hbase.filter;

import com.obnera.bdp.common.logger.LogPrinter;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.MyExpressionUtil;
import org.apache.hadoop.hbase.protobuf.MyProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.MyFilterProtos;
import org.apache.hadoop.hbase.util.ByteStringer;
import org.apache.hadoop.hbase.util.Bytes;

public class ExpressionColumnFilter extends FilterBase {
  static final Log LOG = LogFactory.getLog(ExpressionColumnFilter.class);
  private static LogPrinter logPrinter = LogPrinter.getPrinter();
  protected byte [] columnFamily;
  protected Expression expression;
  protected List<String> columns;
  /**
   * When true, rows that lack a required column, or never reach evaluation, are dropped.
   */
  protected boolean filterIfMissing = true;

  private HDataContext dataContext;

  /**
   * Per-row flags: foundColumn means evaluation was attempted, and matchedColumn means it returned
   * true; reset() clears both.
   */
  protected boolean foundColumn = false;
  protected boolean matchedColumn = false;

  public ExpressionColumnFilter(final byte [] family, byte [] expr, List<String> columns) {
    this.columnFamily = family;
    // The expression bytes are decoded with the platform default charset before being compiled.
    this.expression =  MyExpressionUtil.toExpression(new String(expr));
    this.columns = columns;
  }

  public byte[] getFamily() {
    return columnFamily;
  }

  public Expression getExpression() {
    return expression;
  }

  public List<String> getColumns() { return columns; }
  public void setDataContext(HDataContext dataContext) {
    this.dataContext = dataContext;
  }

  public ReturnCode filterKeyValue(Cell c) {
    // Every required column must be present in the data context, unless filterIfMissing is false.
    if (columns != null) {
      for (String column : columns) {
        if (!dataContext.has(column)) {
          // A missing column skips evaluation entirely; with filterIfMissing false the cell is
          // kept and foundColumn stays false, so filterRow then also keeps the row.
          return filterIfMissing ? ReturnCode.NEXT_ROW : ReturnCode.INCLUDE;
        }
      }
    }
    foundColumn = true;
    try {
      // The result is unboxed to boolean; a null or non-Boolean result throws and lands in the
      // catch below.
      if (!(boolean) expression.evaluate(dataContext)) {
        return ReturnCode.NEXT_ROW;
      }
    } catch (Exception e) {
      logPrinter.print(dataContext.getClass(), dataContext.toString());
      logPrinter.print(e);
      // The expression could not be evaluated on this data,
      // so the entire row is skipped.
      return ReturnCode.NEXT_ROW;
    }

    matchedColumn = true;
    return ReturnCode.INCLUDE;
  }

  public boolean filterRow() {
    // Example: if evaluation ran but returned false, found is true and matched is false, so the
    // row is filtered; if no evaluation ran, filterIfMissing decides.
    return foundColumn? !matchedColumn: this.filterIfMissing;
  }

  public boolean hasFilterRow() {
    return true;
  }

  public void reset() {
    foundColumn = false;
    matchedColumn = false;
  }

  public boolean getFilterIfMissing() {
    return filterIfMissing;
  }

  public void setFilterIfMissing(boolean filterIfMissing) {
    this.filterIfMissing = filterIfMissing;
  }

  /**
   * Arguments are the family, the expression, a comma-separated column list and an optional
   * filterIfMissing flag. For example, 'cf', 'a > 1', 'a,b' yields columns [a, b] with
   * filterIfMissing left true. Splitting on commas keeps any surrounding spaces in the column
   * names.
   */
  public static Filter createFilterFromArguments(ArrayList<byte []> filterArguments) {
    Preconditions.checkArgument(filterArguments.size() == 3 || filterArguments.size() == 4,
        "Expected 3 or 4 but got: %s", filterArguments.size());
    byte [] family = ParseFilter.removeQuotesFromByteArray(filterArguments.get(0));
    byte [] expr = ParseFilter.removeQuotesFromByteArray(filterArguments.get(1));
    byte [] columnsBytes = ParseFilter.removeQuotesFromByteArray(filterArguments.get(2));
    String[] columnArr = new String(columnsBytes).split(",");
    List<String> columns = Arrays.asList(columnArr);
    ExpressionColumnFilter filter = new ExpressionColumnFilter(family, expr, columns);
    if (filterArguments.size() == 4) {
      boolean filterIfMissing = ParseFilter.convertByteArrayToBoolean(filterArguments.get(3));
      filter.setFilterIfMissing(filterIfMissing);
    }
    return filter;
  }

  MyFilterProtos.ExpressionColumnFilter convert() {
    MyFilterProtos.ExpressionColumnFilter.Builder builder =
            MyFilterProtos.ExpressionColumnFilter.newBuilder();
    if (this.columnFamily != null) {
      builder.setColumnFamily(ByteStringer.wrap(this.columnFamily));
    }
    // Only the expression's source text is stored, so the receiver recompiles it in the
    // constructor.
    builder.setExpression(ByteStringer.wrap(this.expression.getExpression().getBytes()));
    builder.setColumns(ByteStringer.wrap(MyProtobufUtil.listToString(columns).getBytes()));
    builder.setFilterIfMissing(this.filterIfMissing);

    return builder.build();
  }

  public byte[] toByteArray() {
    return convert().toByteArray();
  }

  public static ExpressionColumnFilter parseFrom(final byte [] pbBytes, HDataContext dataContext)
      throws DeserializationException {
    LOG.info("ExpressionColumnFilter.parseFrom*******************");
    MyFilterProtos.ExpressionColumnFilter proto;
    try {
      proto = MyFilterProtos.ExpressionColumnFilter.parseFrom(pbBytes);
    } catch (InvalidProtocolBufferException e) {
      throw new DeserializationException(e);
    }
    byte [] family = proto.hasColumnFamily()?proto.getColumnFamily().toByteArray():null;
    // Columns come back by splitting the stored bytes on commas, as createFilterFromArguments
    // does.
    String[] columnArr = new String(proto.getColumns().toByteArray()).split(",");
    List<String> columns = Arrays.asList(columnArr);
    ExpressionColumnFilter expressionColumnFilter =  new ExpressionColumnFilter(family, proto.getExpression().toByteArray(), columns);
    // The context is attached here because convert never writes it into the protobuf message.
    expressionColumnFilter.setDataContext(dataContext);
    expressionColumnFilter.setFilterIfMissing(proto.getFilterIfMissing());
    return expressionColumnFilter;
  }

  boolean areSerializedFieldsEqual(Filter o) {
    if (o == this) return true;
    if (!(o instanceof ExpressionColumnFilter)) return false;

    ExpressionColumnFilter other = (ExpressionColumnFilter)o;
    // Equality compares the family bytes, the expression source text and the filterIfMissing flag.
    return Bytes.equals(this.getFamily(), other.getFamily())
            && this.getExpression().getExpression().equals(other.getExpression().getExpression())
            && this.getFilterIfMissing() == other.getFilterIfMissing();
  }

  @Override
  public boolean isFamilyEssential(byte[] name) {
    // With filterIfMissing false every family is essential; otherwise only the configured family
    // is, so name 'cf' against columnFamily 'cf' returns true.
    return !this.filterIfMissing || Bytes.equals(name, this.columnFamily);
  }

  @Override
  public String toString() {
    return String.format("%s (%s, %s)",
            this.getClass().getSimpleName(),
            Bytes.toStringBinary(this.columnFamily), this.expression.getExpression());
  }
}
