/*
 * Mutable bag of everything one search needs: the tables to query and each table's configuration,
 * the user's requested fields, condition, time window, user identities and cells, and prebuilt
 * per-table query objects for each backend (HBase filter and index, Solr, Impala, Spark). It has
 * only getters and setters; whoever builds it fills the maps, and readers look tables up by the
 * same CtlMsg keys.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.hbase.HbaseFilterQuery;
import com.obnera.bdp.query.hbase.index.HbaseIndexQuery;
import com.obnera.bdp.query.impala.ImpalaFilterQuery;
import com.obnera.bdp.query.model.UserIdentity;
import com.obnera.bdp.query.solr.SolrFilterQuery;
import com.obnera.bdp.query.spark.SparkFilterQuery;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SearchCondition {

	/**
	 * Tables taking part in the search; the same CtlMsg objects key every map here, so lookups
	 * depend on CtlMsg equality and hashing.
	 */
	private List<CtlMsg>                      tabmsgs;
	private Map<CtlMsg, TableConfig>          configMap;
	// 用户查询参数
	private List<String>                      fieldcodes;
	/**
	 * Kept apart from fieldcodes; nothing here keeps the two lists the same length.
	 */
	private List<String>                      fieldnames;
	private Condition                         condition;
	/**
	 * Start of the time window; nothing here checks that it precedes endtime.
	 */
	private Date                              starttime;
	private Date                              endtime;
	private List<UserIdentity>    			  users;
	private List<String>                      cells;

	// ------------- 查询
	private Map<CtlMsg, HbaseFilterQuery> 	  hbaseFilterMap;
	private Map<CtlMsg, SolrFilterQuery>  	  solrFilterMap;
	private Map<CtlMsg, ImpalaFilterQuery>    impalaFilterMap;
	private Map<CtlMsg, SparkFilterQuery>     sparkFilterMap;
	private Map<CtlMsg, HbaseIndexQuery>   	  hbaseIndexMap;
	
	public List<CtlMsg> getTabmsgs() {
		return tabmsgs;
	}
	public void setTabmsgs(List<CtlMsg> tabmsgs) {
		this.tabmsgs = tabmsgs;
	}
	public Map<CtlMsg, TableConfig> getConfigMap() {
		return configMap;
	}
	public void setConfigMap(Map<CtlMsg, TableConfig> configMap) {
		this.configMap = configMap;
	}
	public List<String> getFieldcodes() {
		return fieldcodes;
	}
	public void setFieldcodes(List<String> fieldcodes) {
		this.fieldcodes = fieldcodes;
	}
	public List<String> getFieldnames() {
		return fieldnames;
	}
	public void setFieldnames(List<String> fieldnames) {
		this.fieldnames = fieldnames;
	}
	public Condition getCondition() {
		return condition;
	}
	public void setCondition(Condition condition) {
		this.condition = condition;
	}
	public Date getStarttime() {
		return starttime;
	}
	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}
	public Date getEndtime() {
		return endtime;
	}
	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}
	public List<UserIdentity> getUsers() {
		return users;
	}
	public void setUsers(List<UserIdentity> users) {
		this.users = users;
	}
	public List<String> getCells() {
		return cells;
	}
	public void setCells(List<String> cells) {
		this.cells = cells;
	}
	public Map<CtlMsg, HbaseIndexQuery> getHbaseIndexMap() {
		return hbaseIndexMap;
	}
	public void setHbaseIndexMap(Map<CtlMsg, HbaseIndexQuery> hbaseIndexMap) {
		this.hbaseIndexMap = hbaseIndexMap;
	}
	public Map<CtlMsg, HbaseFilterQuery> getHbaseFilterMap() {
		return hbaseFilterMap;
	}
	public void setHbaseFilterMap(Map<CtlMsg, HbaseFilterQuery> hbaseFilterMap) {
		this.hbaseFilterMap = hbaseFilterMap;
	}
	public Map<CtlMsg, SolrFilterQuery> getSolrFilterMap() {
		return solrFilterMap;
	}
	public void setSolrFilterMap(Map<CtlMsg, SolrFilterQuery> solrFilterMap) {
		this.solrFilterMap = solrFilterMap;
	}
	public Map<CtlMsg, ImpalaFilterQuery> getImpalaFilterMap() {
		return impalaFilterMap;
	}
	public void setImpalaFilterMap(Map<CtlMsg, ImpalaFilterQuery> impalaFilterMap) {
		this.impalaFilterMap = impalaFilterMap;
	}
	public Map<CtlMsg, SparkFilterQuery> getSparkFilterMap() {
		return sparkFilterMap;
	}
	public void setSparkFilterMap(Map<CtlMsg, SparkFilterQuery> sparkFilterMap) {
		this.sparkFilterMap = sparkFilterMap;
	}

}
