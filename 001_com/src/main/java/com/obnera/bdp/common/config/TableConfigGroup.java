/*
 * Holds the per-backend state that TableConfig inherits: the group name plus, for HBase, Impala,
 * Solr and Spark, an enable flag and the settings built when that flag is true. HBase carries two
 * configs, one for identity tables and one for cell tables. The flags are Boolean objects that
 * stay null until a properties file gives the key, so null means unset rather than false and must
 * be checked before unboxing.
 */
package com.obnera.bdp.common.config;

public class TableConfigGroup {
	/**
	 * TableConfig sets this only when it first creates an entry.
	 */
	private String tabGroup;
	
	private Boolean hbaseEnable;
	private HbaseTableConfig identityHtabConfig;
	private HbaseTableConfig cellHtabConfig;

	private Boolean impalaEnable;
	private ImpalaTableConfig impalaTabConfig;

	private Boolean solrEnable;
	private SolrTableConfig solrTabConfig;

	private Boolean sparkEnable;	
	private SparkTableConfig sparkTabConfig;
		
	public TableConfigGroup(String tabGroup) {
		this.tabGroup = tabGroup;
	}
	
	public String getTabGroup() {
		return tabGroup;
	}

	public void setTabGroup(String tabGroup) {
		this.tabGroup = tabGroup;
	}

	public Boolean getHbaseEnable() {
		return hbaseEnable;
	}

	public void setHbaseEnable(Boolean hbaseEnable) {
		this.hbaseEnable = hbaseEnable;
	}

	public HbaseTableConfig getIdentityHtabConfig() {
		return identityHtabConfig;
	}

	public void setIdentityHtabConfig(HbaseTableConfig identityHtabConfig) {
		this.identityHtabConfig = identityHtabConfig;
	}

	public HbaseTableConfig getCellHtabConfig() {
		return cellHtabConfig;
	}

	public void setCellHtabConfig(HbaseTableConfig cellHtabConfig) {
		this.cellHtabConfig = cellHtabConfig;
	}
	
	public Boolean getImpalaEnable() {
		return impalaEnable;
	}

	public void setImpalaEnable(Boolean impalaEnable) {
		this.impalaEnable = impalaEnable;
	}

	public ImpalaTableConfig getImpalaTabConfig() {
		return impalaTabConfig;
	}

	public void setImpalaTabConfig(ImpalaTableConfig impalaTabConfig) {
		this.impalaTabConfig = impalaTabConfig;
	}

	public Boolean getSolrEnable() {
		return solrEnable;
	}

	public void setSolrEnable(Boolean solrEnable) {
		this.solrEnable = solrEnable;
	}

	public SolrTableConfig getSolrTabConfig() {
		return solrTabConfig;
	}

	public void setSolrTabConfig(SolrTableConfig solrTabConfig) {
		this.solrTabConfig = solrTabConfig;
	}

	public Boolean getSparkEnable() {
		return sparkEnable;
	}

	public void setSparkEnable(Boolean sparkEnable) {
		this.sparkEnable = sparkEnable;
	}

	public SparkTableConfig getSparkTabConfig() {
		return sparkTabConfig;
	}

	public void setSparkTabConfig(SparkTableConfig sparkTabConfig) {
		this.sparkTabConfig = sparkTabConfig;
	}
	
}
