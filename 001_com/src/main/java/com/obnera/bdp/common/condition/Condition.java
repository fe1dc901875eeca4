/*
 * A list of ICompare items, either single comparisons or nested conditions, joined by one
 * connector that is and unless set otherwise. Each render method walks the items in order, renders
 * each with the same scope and joins the results. The SQL and Impala forms wrap the results in
 * parentheses with the connector between them, and the Solr form prefers each item's own
 * connector. The HBase form collects the non-null filters and lets this condition's FilterSchema
 * combine them.
 */
package com.obnera.bdp.common.condition;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.Filter;

/**
 * 条件运算对象
 */
public class Condition extends ArrayList<ICompare> implements ICompare {

	private static final long serialVersionUID = 7050925356118281947L;
	
	private Connector connector;

	private FilterSchema filterSchema = FilterSchema.BASIC;

	public Condition() {
		super();
		// The default connector is and.
		this.connector = Connector.and;
	}

	public Condition(Connector connector) {
		super();
		this.connector = connector;
	}
	
	/**
	 * Varargs items are added in order, joined by and.
	 */
	public Condition(ICompare... compare) {
		super();
		this.connector = Connector.and;
		for (ICompare c : compare)
			add(c);
	}

	public Condition setAnd() {
		this.connector = ICompare.Connector.and;
		return this;
	}

	public Condition setOr() {
		this.connector = ICompare.Connector.or;
		return this;
	}

	@Override
	public Connector getConnector() {
		return this.connector;
	}

	public Condition clone() {
		// Clones each item recursively and keeps the connector, but filterSchema is not copied and
		// goes back to BASIC.
		Condition condition = new Condition(connector);
		for (ICompare compare : this)
			condition.add(compare.clone());
		return condition;
	}

	@Override
	public String toString() {
		return toDBSql(null);
	}

	public String toDBSql(QueryScope scope) {
		// An empty condition renders as null rather than "()", so callers that concatenate the
		// result must check for null.
		if (isEmpty())
			return null;

		StringBuilder buffer = new StringBuilder();
		buffer.append('(');

		for (int i = 0; i < size(); i++) {
			ICompare compare = get(i);
			buffer.append(compare.toDBSql(scope));

			if (i != size() - 1) {
				buffer.append(" ");
				// The connector's toString goes only between items, so n items get n-1 connectors.
				buffer.append(this.connector);
				buffer.append(" ");
			}
		}

		buffer.append(')');
		return buffer.toString();
	}

	public String toImpalaSql(QueryScope scope) {
		if (isEmpty())
			return null;

		StringBuilder buffer = new StringBuilder();
		buffer.append('(');

		for (int i = 0; i < size(); i++) {
			ICompare compare = get(i);
			buffer.append(compare.toImpalaSql(scope));

			if (i != size() - 1) {
				buffer.append(" ");
				buffer.append(this.connector);
				buffer.append(" ");
			}
		}

		buffer.append(')');
		return buffer.toString();
	}
	
	@Override
	public Condition setFilterSchema(FilterSchema filterSchema) {
		this.filterSchema = filterSchema;
		return this;
	}

	@Override
	public FilterSchema getFilterSchema() {
		return this.filterSchema;
	}

	@Override
	public Filter toHbaseFilter(QueryScope scope) {
		if (isEmpty())
			return null;

		List<Filter> filters = new ArrayList<Filter>();
		for (int i = 0; i < size(); i++) {
			ICompare compare = get(i);
			Filter filter = compare.toHbaseFilter(scope);
			// Items that yield no filter are dropped; if every item drops, the method returns null
			// instead of an empty filter list.
			if(filter != null)
				filters.add(filter);
		}
		
		if(filters.isEmpty()) return null;
		
		FilterSchema tmpFilterSchema = filterSchema;
		// This condition's own schema, not the items' schemas, decides the combination: BASIC and
		// HROW give a FilterList, and HDATA gives a CompositeFilter.
		return tmpFilterSchema.builderFilterList(scope, connector, filters);
	}

	public String toSolrQuery(QueryScope scope) {
		if (isEmpty())
			return null;

		StringBuilder buffer = new StringBuilder();
		buffer.append('(');

		for (int i = 0; i < size(); i++) {
			ICompare compare = get(i);
			buffer.append(compare.toSolrQuery(scope));

			if (i != size() - 1) {
				buffer.append(" ");
				// An item's own connector, when set, overrides this condition's connector for the
				// joiner after that item, and the text is upper-cased.
				buffer.append(compare.getConnector() != null ? compare.getConnector().toString().toUpperCase() : this.connector.toString().toUpperCase());
				buffer.append(" ");
			}
		}

		buffer.append(')');
		return buffer.toString();
	}

}
