/*
 * Wraps a raw filter expression string, together with the columns it refers to, as an ICompare.
 * toString and the SQL form return the string unchanged, and the Impala and Solr forms return an
 * empty string. The HBase form is delegated to HbaseAssistant. It stores no connector and always
 * reports the HDATA schema.
 */
package com.obnera.bdp.common.condition;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.Filter;

/**
 * 普通表达式，可适用于hbase filter过滤的表达式对象
 */
public class Expression implements ICompare {
	private String expr;
	private List<String> columns;

    // expr     : (("B1:hrow" == '86.8.9') or ("B2:hdata:pro" == 'te-1'))
    // columns  : B1:hrow, B2:hdata:pro
    public Expression(String expr, List<String> columns) {
        this.expr = expr;
        this.columns = columns;
    }


    public String getExpr() {
        return expr;
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    public ICompare setAnd() {
        // Returns null rather than this, and nothing is stored.
        return null;
    }

    @Override
    public ICompare setOr() {
        return null;
    }

    @Override
    public Connector getConnector() {
        return null;
    }

    @Override
    public Expression clone() {
        // The column list is copied, so changes to the clone's list do not affect this one; a null
        // column list throws here.
        return new Expression(expr, new ArrayList<>(columns));
    }

    @Override
    public String toString() {
        return expr;
    }

    @Override
    public String toDBSql(QueryScope scope) {
        return expr;
    }

    @Override
    public String toImpalaSql(QueryScope scope) {
        // TODO 表达式算子，待实现
        return "";
    }

    @Override
    public Expression setFilterSchema(FilterSchema filterSchema) {
        // The argument is ignored, and getFilterSchema keeps reporting HDATA.
        return this;
    }

    @Override
    public FilterSchema getFilterSchema() {
        return FilterSchema.HDATA;
    }

    @Override
    public Filter toHbaseFilter(QueryScope scope) {
        return HbaseAssistant.getInstance().toOccurComponent(scope, this);
    }

    @Override
    public String toSolrQuery(QueryScope scope) {
        // TODO 表达式算子，待实现
        return "";
    }
}
