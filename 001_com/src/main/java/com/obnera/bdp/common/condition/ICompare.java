/*
 * Contract for one atomic condition: a field on the left and a value on the right joined by a
 * logic, plus the connector (and/or) that links it to the preceding expression. Implementations
 * deep-copy through clone and render themselves for each backend: plain string,
 * description-database SQL, Impala SQL, an HBase filter through the assigned FilterSchema, and a
 * Solr query.
 */
package com.obnera.bdp.common.condition;

import org.apache.hadoop.hbase.filter.Filter;

/**
 * 原子条件，其内容为原子操作表达式，由左，右两部分和一个逻辑操作组成，并描述和左右表达式如何衔接的逻辑<br/>
 * 的条件，它是递归条件的基本组成元素。原子操作中左，右表达式可认为是字段（左）和值（右）。<br/>
 * 
 */
public interface ICompare {

	public enum Connector {
		and("&"),or("|");
		
		private String ab;
		
		Connector(String ab){
			this.ab = ab;
		}
		
		public String ab(){
			return ab;
		}
		
	    @Override
	    public String toString() { return this.name(); }
	}
	
	/**
	 * 设置与前面表达式的衔接 为and方式
	 */
	public ICompare setAnd();
	
	/**
	 * 设置与前面表达式的衔接 为or方式
	 */
	public ICompare setOr();
	
	/**
	 * 获取与前面表达式的逻辑关系
	 */
	public Connector getConnector();
	
	/**
	 * 深度复制
	 */
	public ICompare clone();

    // -------------------------------------- 转换成查询 语句 -----------------------------------

	/**
	 * 转换为查询语句
	 */
    @Override
    public String toString();
    
    /**
     * 转换为描述库查询语句
     */
    public String toDBSql(QueryScope scope);
    
    /**
     * 转换为Impala查询语句
     */
    public String toImpalaSql(QueryScope scope);
    
    public ICompare setFilterSchema(FilterSchema filterSchema);

    public FilterSchema getFilterSchema();

    public Filter toHbaseFilter(QueryScope scope);
    
    public String toSolrQuery(QueryScope scope);
}
