/*
 * Single Solr collection kind whose settings load from solr/col2.properties when the enum
 * initializes, with a lookup from scheme number to constant. A failure throws from the
 * constructor, so the whole enum becomes unusable if the file or a value is bad.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.config.SolrCollectionConfig;
import com.obnera.bdp.common.config.SolrTableConfig;
import com.obnera.bdp.common.config.TableConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 全文搜索小区表类型
 */
public enum SCollectionType {
	COL2(2);
	
	public final int scheme;
	public final SolrCollectionConfig colConfig;
	
	private final static Map<Integer, SCollectionType> scTypeMap = new HashMap<Integer, SCollectionType>();
	
	static{
		// The map is filled here because enum constants are built before the other static
		// initializers run.
		for (SCollectionType scType : SCollectionType.values()){
			scTypeMap.put(scType.scheme, scType);
		}
	}
	
	private SCollectionType(int scheme){
		this.scheme = scheme;
		try {
			this.colConfig = buildSolrCollectionConfig(this);
		} catch (Exception e) {
			Logger log = Logger.getLogger(SCollectionType.class);
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	private static SolrCollectionConfig buildSolrCollectionConfig(SCollectionType collectionType) throws Exception{
		Properties colProps = CommonConfig.getProperties("solr/"+collectionType.name().toLowerCase()+".properties");
		SolrCollectionConfig colConfig = new SolrCollectionConfig();
		// Each of the three numeric keys must be present and an integer, or parseInt throws, while
		// the begin date is stored as read and may be null.
		colConfig.setShards(Integer.parseInt(colProps.getProperty("solr.collection.shards")));
		colConfig.setReplication(Integer.parseInt(colProps.getProperty("solr.collection.replication")));
		colConfig.setSavedDays(Integer.parseInt(colProps.getProperty("solr.collection.saved.days")));
		colConfig.setSavedBegindate(colProps.getProperty("solr.collection.saved.begindate"));
		return colConfig;
	}
	
	public String getCollection(String tabCode, long datetime) {
		// Uses the table's own Solr config rather than this constant, so the result is the same
		// whichever constant it is called on.
		SolrTableConfig solrTabConfig = TableConfig.getTableConfig(tabCode).getSolrTabConfig();
		return solrTabConfig.getTablePeriod().getSCollection(solrTabConfig.getNamePrefix(), solrTabConfig.getBizDomain().getCode(), datetime);
	}
	
	public static SCollectionType getSCollectionType(int scheme){
		// Returns null for an unknown scheme.
		return scTypeMap.get(scheme);
	}
}
