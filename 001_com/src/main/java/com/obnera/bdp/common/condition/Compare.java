/*
 * A single comparison between a field (left) and a value (right) under a Logic operator. Its Scene
 * tells whether right holds one value, a list, a range or another kind. It renders itself as an
 * SQL fragment, an Impala fragment, an HBase Filter or a Solr query by passing itself to the
 * matching assistant singleton. A connector set by setAnd or setOr, an optional attachment and a
 * FilterSchema (BASIC by default) travel with it; Condition reads the connector when it builds
 * Solr queries.
 */
package com.obnera.bdp.common.condition;

import org.apache.hadoop.hbase.filter.Filter;

/**
 * Compare(left is Field,right is Value)
 */
public class Compare extends Pair<Field,Value<?>> implements ICompare {

	public enum Logic {
		equal("=", "e"), 
		lessThan("<", "l"), 
		lessEqual("<=", "le"), 
		greaterEqual(">=", "ge"),
		greaterThan(">", "g"), 
		notEqual("<>", "n"), 
		like(".LIKE.", "like"),
		notLike(".NOTLIKE.", "notlike"),
		isNull(".NULL.", "null"),
		notNull(".NOTNULL.", "notnull");
		
		public String ab;
		public String bf;
		
		Logic(String symbol, String code) {
			// ab pads the symbol with spaces so it can sit directly between field and value, e.g.
			// equal gives " = "; bf keeps the short code.
			this.ab = " " + symbol + " ";
			this.bf = code;
		}
	}

	//表达式所包含的值是单值还是多值
	public enum Scene {
		single, multiple, range, participle
	}
	
	private Logic logic;
	private Scene scene;
	
	private ICompare.Connector connector;
	
	//用于作为附加内容
	private CompareAttachment attachment;

	public Compare(Field left, Value<?> right,Logic logic, Scene scene) {
		this.left = left;
		this.right = right;
		this.logic = logic;
		this.scene = scene;
	}

	public Compare(Field left, Value<?> right, Logic logic) {
		this.left = left;
		this.right = right;
		this.logic = logic;
		// With no scene given, the comparison is treated as single-valued.
		this.scene = Scene.single;
	}

	public Compare setAnd() {
		this.connector = Connector.and;
		return this;
	}

	public Compare setOr() {
		this.connector = Connector.or;
		return this;
	}

	public Connector getConnector() {
		return connector;
	}

	public Logic getLogic() {
		return logic;
	}

	public Scene getScene() {
		return scene;
	}

	public CompareAttachment getAttachment() {
		return attachment;
	}

	public void setAttachment(CompareAttachment attachment) {
		this.attachment = attachment;
	}

	public Compare clone() {
		// Copies field, value, logic and scene only; the copy's connector and attachment are null
		// and its filterSchema is BASIC again.
		return new Compare(left.clone(), right.clone(), this.logic, this.scene);
	}

	@Override
	public String toString() {
		clone();
		// Renders with a null scope through the SQL path.
		return toDBSql(null);
	}

	@Override
	public String toDBSql(QueryScope scope) {
		return DBAssistant.getInstance().toOccurComponent(scope, this);
	}

	@Override
	public String toImpalaSql(QueryScope scope) {
		return ImpalaAssistant.getInstance().toOccurComponent(scope, this);
	}
	
	private FilterSchema filterSchema = FilterSchema.BASIC;
	
	public Compare setFilterSchema(FilterSchema filterSchema) {
		this.filterSchema = filterSchema;
		return this;
	}

	public FilterSchema getFilterSchema() {
		return this.filterSchema;
	}

	@Override
	public Filter toHbaseFilter(QueryScope scope) {
		return HbaseAssistant.getInstance().toOccurComponent(scope, this);
	}

	@Override
	public String toSolrQuery(QueryScope scope) {
		return SolrAssistant.getInstance().toOccurComponent(scope, this);
	}

}
