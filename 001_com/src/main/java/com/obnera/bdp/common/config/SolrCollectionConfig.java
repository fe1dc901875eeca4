/*
 * Mutable bean for a Solr collection that holds retention by days or begin date, plus shard and
 * replica counts. Every field is boxed, so null means unset rather than zero.
 */
package com.obnera.bdp.common.config;

public class SolrCollectionConfig {

	private Integer savedDays;
	private String savedBegindate;
	private Integer shards;
	private Integer replication;
	
	public Integer getSavedDays() {
		return savedDays;
	}
	public void setSavedDays(Integer savedDays) {
		this.savedDays = savedDays;
	}
	public String getSavedBegindate() {
		return savedBegindate;
	}
	public void setSavedBegindate(String savedBegindate) {
		this.savedBegindate = savedBegindate;
	}
	public Integer getShards() {
		return shards;
	}
	public void setShards(Integer shards) {
		this.shards = shards;
	}
	public Integer getReplication() {
		return replication;
	}
	public void setReplication(Integer replication) {
		this.replication = replication;
	}
	
}
