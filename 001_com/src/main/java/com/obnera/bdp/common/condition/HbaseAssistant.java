/*
 * Converts atomic Compare conditions into HBase Filter objects through one shared instance created
 * at class load. toOccurComponent hands the choice of builder to the FilterSchema set on the
 * compare. Three builder families are offered. toBasicOccurComponent maps the field through
 * FieldAdapter and produces SingleColumnValueFilter or FilterList. toRowOccurComponent compares a
 * slice of the row key with SubRowFilter. toDataOccurComponent uses the raw field name with
 * SimpleColumnFilter or CompositeFilter. Each family dispatches on the compare's scene to a
 * single, multiple or range builder, and the range builders call their single builder twice. Every
 * column filter built here is in the COMPLEX_FAMILY_BYTES family.
 */
package com.obnera.bdp.common.condition;

import static com.obnera.bdp.common.control.ClusterConstant.COMPLEX_FAMILY_BYTES;

import com.obnera.bdp.common.condition.Compare.Logic;
import com.obnera.bdp.common.config.FieldAdapter;
import com.obnera.bdp.common.util.BytesSplitter;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.filter.CompositeFilter;
import org.apache.hadoop.hbase.filter.ExpressionColumnFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.MultipleValueComparator;
import org.apache.hadoop.hbase.filter.NullComparator;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.SimpleColumnFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.SubRowFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * HBase过滤器助手类，负责将条件中的原子条件Compare转换为Hbase的Filter
 * 
 */
public class HbaseAssistant implements IAssistant<byte[], Filter> {
    /**
     * The constructor is private, so getInstance always returns this one object; the class keeps
     * no per-call state.
     */
    private static HbaseAssistant instance = new HbaseAssistant();

    public static final String ROW_FIELD = "_row_";

    /**
     * 只能在内部new，构造一个单例
     */
    private HbaseAssistant() {
    }

    public static HbaseAssistant getInstance() {
        return instance;
    }

    /**
     * 将逻辑关系枚举转化为HBase内部的比较关系枚举
     * @param logic
     */
    private CompareFilter.CompareOp getCompareOp(Logic logic) {

        // Only the six ordering and equality logics map to an operator; any other value yields
        // null. toSingleOccur and toDataSingleOccur handle the pattern and null logics before
        // reaching here, while toRowSingleOccur passes its logic straight in.
        switch (logic) {
        case equal:
            return CompareFilter.CompareOp.EQUAL;
        case lessThan:
            return CompareFilter.CompareOp.LESS;
        case lessEqual:
            return CompareFilter.CompareOp.LESS_OR_EQUAL;
        case greaterEqual:
            return CompareFilter.CompareOp.GREATER_OR_EQUAL;
        case greaterThan:
            return CompareFilter.CompareOp.GREATER;
        case notEqual:
            return CompareFilter.CompareOp.NOT_EQUAL;
        default:
            return null;
        }
    }

    @Override
    public Filter toOccurComponent(QueryScope scope, ICompare icompare) {
        // This class only forwards the scope and compare; which builder below runs is decided by
        // the compare's FilterSchema.
        return icompare.getFilterSchema().toOccurComponent(scope, icompare);
    }

    /**
     * 转换等于、在某个范围（in）、小于等
     * 条件为原子条件，属性（field）与值（value）的逻辑关系（logic）
     * （1）原子条件涉及的属性，值 全部转化为byte[]
     * （2）结合场景是 单个值、多个值，范围值 三种不同结构，输出不同的内容
     * 
     * @param scope
     * @param icompare
     */
    public Filter toBasicOccurComponent(QueryScope scope, ICompare icompare) {
        Compare compare = (Compare) icompare;
        // The cast accepts only Compare instances. The field name is replaced by the bytes of its
        // FieldAdapter code before dispatch.
        byte[] field = this.getField(scope, compare.left.getName());

        switch (compare.getScene()) {
        case single:
            return this.toSingleOccur(field, (Value) compare.right, compare.getLogic());
        case multiple:
            return this.toMultipleOccur(field, (Array) ((ValueArray) compare.right).getValue(), compare.getLogic());
        case range:
            return this.toRangeOccur(field, (Array) ((ValueArray) compare.right).getValue(), compare.getLogic());
        // An unrecognised scene is handled like single, so right must then be a Value.
        default:
            return this.toSingleOccur(field, (Value) compare.right, compare.getLogic());
        }
    }

    /**
     * 
    * 获取某列字段信息（单字段）
    * @param scope
    * @param left 字段名
     */
    @Override
    public byte[] getField(QueryScope scope, String left) {
        try {
            // Any failure in the code lookup is rethrown as a RuntimeException that carries only
            // the original message.
            return Bytes.toBytes(FieldAdapter.getFieldCode(left));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 原子操作转换成Filter
     * 
     * @param field
     * @param value
     * @param logic
     */
    @Override
    public Filter toSingleOccur(byte[] field, Value<?> value, Logic logic) {

        CompareOp compareOp = null;
        ByteArrayComparable comparable = null;
        String regx = null;

        switch (logic) {

        // Wildcards match digits only: '*' becomes one or more digits and '?' exactly one, and the
        // pattern is anchored at both ends. For example '13*' becomes '^13[0-9]{1,}$', which
        // matches '1357' but not '13' or '13a'.
        case like:
            compareOp = CompareOp.EQUAL;
            regx = value.toString().replaceAll("\\*", "[0-9]{1,}");
            regx = regx.replaceAll("\\?", "[0-9]{1}");
            regx = "^" + regx + "$";
            comparable = new RegexStringComparator(regx);
            break;
        // Uses the same pattern as like. With NOT_EQUAL, cells whose value does not match the
        // pattern pass.
        case notLike:
            compareOp = CompareOp.NOT_EQUAL;
            regx = value.toString().replaceAll("\\*", "[0-9]{1,}");
            regx = regx.replaceAll("\\?", "[0-9]{1}");
            regx = "^" + regx + "$";
            comparable = new RegexStringComparator(regx);
            break;
        // isNull and notNull ignore value entirely; the NullComparator carries the test.
        case isNull:
            compareOp = CompareOp.EQUAL;
            comparable = new NullComparator();
            break;
        case notNull:
            compareOp = CompareOp.NOT_EQUAL;
            comparable = new NullComparator();
            break;
        default:
            // Every remaining logic compares the raw bytes from getValueBytes lexicographically.
            // Ordering therefore follows the Value's byte encoding, not its numeric meaning,
            // unless that encoding preserves order.
            compareOp = this.getCompareOp(logic);
            comparable = new BinaryComparator(value.getValueBytes());
        }

        SingleColumnValueFilter filter = new SingleColumnValueFilter(COMPLEX_FAMILY_BYTES, field, compareOp, comparable);
        // Rows lacking this column are dropped instead of passing, so even notEqual does not match
        // rows where the field is absent.
        filter.setFilterIfMissing(true);

        return filter;
    }

    /**
     * 多值（in）表达式转换为Filter
     * 
     * @param field
     * @param array
     * @param logic
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Filter toMultipleOccur(byte[] field, Array<?> array, Logic logic) {
        List<byte[]> valueLst = new ArrayList<byte[]>();
        for (Object v : array) {
            // Elements are turned into bytes from their string form with the platform default
            // charset, unlike the single case, which uses getValueBytes.
            valueLst.add(v.toString().getBytes());
        }
        BytesSplitter bytesSplitter = new BytesSplitter();
        // The byte arrays and the comparator's delimiter go through BytesSplitter.replace. The
        // resulting bytes and the element count build one MultipleValueComparator, so the whole
        // in-list is tested by a single filter rather than one filter per value.
        byte[] valueBytes = bytesSplitter.replace(valueLst, MultipleValueComparator.delimiter);
        CompareOp compareOp = null;
        ByteArrayComparable comparable = new MultipleValueComparator(valueBytes, valueLst.size());

        switch (logic) {

        case equal:
            compareOp = CompareOp.EQUAL;
            break;
        case notEqual:
            compareOp = CompareOp.NOT_EQUAL;
            break;
        // Any logic other than equal or notEqual throws, and it does so only after the comparator
        // has been built.
        default:
            throw new RuntimeException("多值表达式包含非法逻辑运算：" + logic);
        }

        SingleColumnValueFilter filter = new SingleColumnValueFilter(COMPLEX_FAMILY_BYTES, field, compareOp, comparable);
        filter.setFilterIfMissing(true);

        return filter;
    }

    /**
     * 范围表达式转为Filter
     * 
     * @param field
     * @param array
     * @param logic
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Filter toRangeOccur(byte[] field, Array<?> array, Logic logic) {
        // Only elements 0 and 1 are read, as the low and high bounds. Each is rebuilt as a Value
        // of the array's type from its string form, so the bounds get the same byte encoding as
        // single comparisons.
        Value<?> valueLow = Value.toValue(array.getType(), array.get(0).toString());
        Value<?> valueHigh = Value.toValue(array.getType(), array.get(1).toString());
        List<Filter> filters = new ArrayList<Filter>();
        FilterList.Operator operator = null;

        // With bounds 10 and 20, equal keeps 10 up to values below 20. notEqual keeps values below
        // 10 or at least 20, which is the exact complement.
        switch (logic) {

        case equal: // between，等同 a>=a0 && a<a1
            operator = FilterList.Operator.MUST_PASS_ALL;
            filters.add(this.toSingleOccur(field, valueLow, Logic.greaterEqual));
            filters.add(this.toSingleOccur(field, valueHigh, Logic.lessThan));
            break;
        case notEqual:
            operator = FilterList.Operator.MUST_PASS_ONE;
            filters.add(this.toSingleOccur(field, valueLow, Logic.lessThan));
            filters.add(this.toSingleOccur(field, valueHigh, Logic.greaterEqual));
            break;
        default:
            throw new RuntimeException("范围表达式包含非法逻辑运算：" + logic);
        }

        return new FilterList(operator, filters);
    }

    /**
     * 专为rowkey字段设计的过滤构建方法
     * @param scope
     * @param icompare
     */
    public Filter toRowOccurComponent(QueryScope scope, ICompare icompare) {
        Compare compare = (Compare) icompare;
        // The attachment must be a HbaseSubRowCompareAttachment giving the offset and length of
        // the row-key slice. A null attachment throws, and any other attachment type fails at the
        // cast.
        CompareAttachment.HbaseSubRowCompareAttachment attachment = (CompareAttachment.HbaseSubRowCompareAttachment) compare.getAttachment();
        if(attachment == null){
            throw new RuntimeException("缺失条件附属信息");
        }
        switch (compare.getScene()) {
        case single:
            return this.toRowSingleOccur(compare.right, compare.getLogic(),attachment);
        case multiple:
            return this.toRowMultipleOccur((Array) ((ValueArray) compare.right).getValue(), compare.getLogic(),attachment);
        case range:
            return this.toRowRangeOccur((Array) ((ValueArray) compare.right).getValue(), compare.getLogic(),attachment);
        default:
            return this.toRowSingleOccur(compare.right, compare.getLogic(),attachment);
        }
    }

    public Filter toRowSingleOccur(Object value, Compare.Logic logic,CompareAttachment.HbaseSubRowCompareAttachment attachment) {
        CompareFilter.CompareOp compareOp = getCompareOp(logic);
        // The value is parsed as a long from its string form and encoded by Bytes.toBytes as 8
        // big-endian bytes. SubRowFilter compares it with the row-key slice at the attachment's
        // offset and length. Non-numeric text throws NumberFormatException, and for a logic that
        // getCompareOp does not map, compareOp is null.
        return new SubRowFilter(compareOp, new BinaryComparator(Bytes.toBytes(Long.parseLong(value.toString()))), attachment.getSubOffset(), attachment.getSubLength());
    }

    /**
     * For notEqual each element becomes a notEqual test and a row passes only if all pass;
     * otherwise each element becomes an equal test, and a row passes if any one matches.
     */
    public Filter toRowMultipleOccur(Array<?> array, Compare.Logic logic,CompareAttachment.HbaseSubRowCompareAttachment attachment) {
        // Elements are passed as raw objects; toRowSingleOccur parses each one to a long on its
        // own.
        List<Filter> filters = new ArrayList<Filter>();
        boolean exclude = logic == Compare.Logic.notEqual;
        for (Object v : array) {
            filters.add(toRowSingleOccur(v, exclude ? Compare.Logic.notEqual : Compare.Logic.equal,attachment));
        }
        return new FilterList(exclude ? FilterList.Operator.MUST_PASS_ALL : FilterList.Operator.MUST_PASS_ONE, filters);
    }

    /**
     * This builds [a0, a1) with greaterEqual and lessThan, or its complement for notEqual; only
     * elements 0 and 1 are read.
     */
    public Filter toRowRangeOccur(Array<?> array, Compare.Logic logic,CompareAttachment.HbaseSubRowCompareAttachment attachment) {
        List<Filter> filters = new ArrayList<Filter>();
        if (logic == Compare.Logic.notEqual) {
            filters.add(toRowSingleOccur(array.get(0), Compare.Logic.lessThan,attachment));
            filters.add(toRowSingleOccur(array.get(1), Compare.Logic.greaterEqual,attachment));
            return new FilterList(FilterList.Operator.MUST_PASS_ONE, filters);
        }
        filters.add(toRowSingleOccur(array.get(0), Compare.Logic.greaterEqual,attachment));
        filters.add(toRowSingleOccur(array.get(1), Compare.Logic.lessThan,attachment));
        return new FilterList(FilterList.Operator.MUST_PASS_ALL, filters);
    }

    /**
     * 专为非rowkey字段设计的过滤构建方法
     * 
     * @param scope
     * @param icompare
     */
    public Filter toDataOccurComponent(QueryScope scope, ICompare icompare) {
        // Expression conditions skip scene dispatch entirely: the expression text and its column
        // list go into one ExpressionColumnFilter on the same family.
        if (icompare instanceof Expression) {
            Expression expression = (Expression) icompare;
            return new ExpressionColumnFilter(COMPLEX_FAMILY_BYTES, expression.getExpr().getBytes(), expression.getColumns());
        }
        Compare compare = (Compare) icompare;
        // Unlike toBasicOccurComponent, this uses the field name's own bytes as the qualifier,
        // with no FieldAdapter lookup.
        byte[] field = compare.left.getName().getBytes();

        switch (compare.getScene()) {
        case single:
            return this.toDataSingleOccur(field, (Value) compare.right, compare.getLogic());
        case multiple:
            return this.toDataMultipleOccur(field, (Array) ((ValueArray) compare.right).getValue(), compare.getLogic());
        case range:
            return this.toDataRangeOccur(field, (Array) ((ValueArray) compare.right).getValue(), compare.getLogic());
        default:
            return this.toDataSingleOccur(field, (Value) compare.right, compare.getLogic());
        }

    }

    /**
     * 原子操作转换成Filter
     *
     * @param field
     * @param value
     * @param logic
     */
    public Filter toDataSingleOccur(byte[] field, Value<?> value, Logic logic) {

        CompareOp compareOp = null;
        ByteArrayComparable comparable = null;
        String regx = null;

        switch (logic) {

        case like:
            compareOp = CompareOp.EQUAL;
            regx = value.toString().replaceAll("\\*", "[0-9]{1,}");
            regx = regx.replaceAll("\\?", "[0-9]{1}");
            regx = "^" + regx + "$";
            comparable = new RegexStringComparator(regx);
            break;
        case notLike:
            compareOp = CompareOp.NOT_EQUAL;
            regx = value.toString().replaceAll("\\*", "[0-9]{1,}");
            regx = regx.replaceAll("\\?", "[0-9]{1}");
            regx = "^" + regx + "$";
            comparable = new RegexStringComparator(regx);
            break;
        case isNull:
            compareOp = CompareOp.EQUAL;
            comparable = new NullComparator();
            break;
        case notNull:
            compareOp = CompareOp.NOT_EQUAL;
            comparable = new NullComparator();
            break;
        default:
            compareOp = this.getCompareOp(logic);
            comparable = new BinaryComparator(value.getValueBytes());
        }

        // The logic mapping is the same as in toSingleOccur. Only the filter class differs,
        // SimpleColumnFilter instead of SingleColumnValueFilter, with the same
        // setFilterIfMissing(true) call.
        SimpleColumnFilter filter = new SimpleColumnFilter(COMPLEX_FAMILY_BYTES, field, compareOp, comparable);
        filter.setFilterIfMissing(true);

        return filter;
    }

    /**
     * 多值（in）表达式转换为Filter
     *
     * @param field
     * @param array
     * @param logic
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Filter toDataMultipleOccur(byte[] field, Array<?> array, Logic logic) {
        List<byte[]> valueLst = new ArrayList<byte[]>();
        for (Object v : array) {
            valueLst.add(v.toString().getBytes());
        }
        BytesSplitter bytesSplitter = new BytesSplitter();
        byte[] valueBytes = bytesSplitter.replace(valueLst, MultipleValueComparator.delimiter);
        CompareOp compareOp = null;
        ByteArrayComparable comparable = new MultipleValueComparator(valueBytes, valueLst.size());

        switch (logic) {

        case equal:
            compareOp = CompareOp.EQUAL;
            break;
        case notEqual:
            compareOp = CompareOp.NOT_EQUAL;
            break;
        default:
            throw new RuntimeException("多值表达式包含非法逻辑运算：" + logic);
        }

        // Identical to toMultipleOccur except that the result is a SimpleColumnFilter.
        SimpleColumnFilter filter = new SimpleColumnFilter(COMPLEX_FAMILY_BYTES, field, compareOp, comparable);
        filter.setFilterIfMissing(true);

        return filter;
    }

    /**
     * 范围表达式转为Filter
     *
     * @param field
     * @param array
     * @param logic
     */
    @SuppressWarnings("rawtypes")
    public Filter toDataRangeOccur(byte[] field, Array<?> array, Logic logic) {
        // Uses the same bounds and half-open rule as toRangeOccur, built from toDataSingleOccur
        // filters and combined by CompositeFilter. CompositeFilter has its own Operator enum,
        // separate from FilterList's.
        Value<?> valueLow = Value.toValue(array.getType(), array.get(0).toString());
        Value<?> valueHigh = Value.toValue(array.getType(), array.get(1).toString());
        List<Filter> filters = new ArrayList<Filter>();
        CompositeFilter.Operator operator = null;

        switch (logic) {

        case equal: // between，等同 a>=a0 && a<a1
            operator = CompositeFilter.Operator.MUST_PASS_ALL;
            filters.add(this.toDataSingleOccur(field, valueLow, Logic.greaterEqual));
            filters.add(this.toDataSingleOccur(field, valueHigh, Logic.lessThan));
            break;
        case notEqual:
            operator = CompositeFilter.Operator.MUST_PASS_ONE;
            filters.add(this.toDataSingleOccur(field, valueLow, Logic.lessThan));
            filters.add(this.toDataSingleOccur(field, valueHigh, Logic.greaterEqual));
            break;
        default:
            throw new RuntimeException("范围表达式包含非法逻辑运算：" + logic);
        }

        return new CompositeFilter(operator, filters);
    }
}
