/*
 * Holds the result length and start position of one Solr query page as two public mutable fields.
 */
package com.obnera.bdp.query.model;

/**
 * 针对solr数据查询，增加数据查询游标<br>
 */
public class QueryResultState {

	/** 查询的结果长度 */
	public int docSize;
	/** 查询的开始游标 */
	public int docOffset;

	public QueryResultState(int docSize, int docOffset) {
		this.docSize = docSize;
		this.docOffset = docOffset;
	}
}
