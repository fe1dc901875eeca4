/*
 * Does daily upkeep for per-table Solr collections: it creates the collections for a target day
 * and deletes those past each collection type's retention. The target day is the first argument
 * parsed as yyyy-MM-dd, or the current time plus one day when no argument is given. Only tables
 * whose configuration has a Solr section take part. For every collection type and such table, the
 * name comes from the type's getCollection(tabCode, time). Creation and deletion share one set of
 * known names, and any exception aborts the remaining steps after logging.
 */
package com.obnera.bdp.load.solr;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.SCollectionType;
import com.obnera.bdp.query.coordination.MiddleController;
import com.obnera.bdp.query.coordination.SolrCollectionWatcher;
import com.obnera.bdp.query.solr.SolrServerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.solr.client.solrj.impl.LBHttpSolrServer;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.joda.time.DateTime;

/**
 * 1.检查下一天的collection是否存在，如果不存在则创建
 * 2.删除超过保存期限的collection
 */
public class SolrCollectionTask {

	private static Log logger =  LogFactory.getLog(SolrCollectionTask.class);
	
	/**
	 * Passed as the maxShardsPerNode argument of every create request.
	 */
	private static final int maxShardsPerNode = 2;
	/**
	 * Name of the Solr configuration set given to every created collection.
	 */
	private static final String confName = "conf";
	
	public static void main(String[] args) {
		logger.info("*************");
		LBHttpSolrServer solrServer = null;
		try{
			
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
    		long date = 0L;
    		// The argument is parsed at local midnight; a malformed one throws ParseException, so
    		// nothing is created or deleted.
    		if(args != null && args.length > 0){
    			date = sf.parse(args[0]).getTime();
    		}else{
    			DateTime dt = new DateTime();
        		// Without an argument the current time of day is kept, not truncated to midnight.
        		dt = dt.plusDays(1);
        		date = dt.getMillis();
    		}
			
			solrServer = new LBHttpSolrServer();
            MiddleController.init();
            
    		// Read once; names created below are added and names deleted are removed, so a
    		// collection shared by several tables is handled once.
    		Set<String> collections = SolrCollectionWatcher.getInstance().getCollections();
    		for(String server : SolrServerManager.getServerList()){
            	String solrUrl = new StringBuilder().append("http://").append(server).append("/solr").toString();
            	logger.debug(solrUrl);
                solrServer.addSolrServer(solrUrl);
            }
    		// the tables with a Solr configuration, each with its collection per type
    		List<String> solrTabCodes = new ArrayList<>();
    		for(BizTable bizTab : BizTable.getBizTableArrayAll()){
    			TableConfig tabConfig = TableConfig.getTableConfig(bizTab.tabCode);
    			if(tabConfig != null && tabConfig.getSolrTabConfig() != null){
    				solrTabCodes.add(bizTab.tabCode);
    			}
    		}
    		
    		for(SCollectionType scType : SCollectionType.values()){
    		for(String tabCode : solrTabCodes){
        		String colName = scType.getCollection(tabCode, date);
        		// Set.add returns false for a name already known, so an existing collection is not
        		// created again.
        		if(collections.add(colName)){
        			logger.info(new StringBuilder("准备创建").append(colName).toString());
        			logger.debug(new StringBuilder().append("*************numShards:").append(scType.colConfig.getShards()).toString());
	        		// Shard and replica counts come from the collection type's configuration; the
	        		// two null arguments leave those optional settings unset.
	        		CollectionAdminResponse res = CollectionAdminRequest.createCollection(colName, scType.colConfig.getShards(),
	        				scType.colConfig.getReplication(), maxShardsPerNode, 
	        				null, confName, 
	        				null, solrServer);
	        		logger.info(new StringBuilder().append(res.getStatus()).append(">>>>>>>创建").append(colName).append(res.isSuccess() ? "成功" : "失败").toString());
        		}
    		}
        	}
    		
    		FileSystem fs = FileSystem.get(new Configuration());
    		long dateDel = 0L;
    		for(SCollectionType scType : SCollectionType.values()){
    			// A type whose saved days are 10 or fewer is skipped with a log line, so none of
    			// its collections are deleted.
    			if(scType.colConfig.getSavedDays()<=10){
    				logger.info(scType + " 保存时间有误");
    				continue;
    			}
    			DateTime dt = new DateTime();
        		// The deletion time is now minus the saved days; with 30 saved days, only the name
        		// built for 30 days ago is checked for each table.
        		dateDel = dt.minusDays(scType.colConfig.getSavedDays()).getMillis();
    		for(String tabCode : solrTabCodes){
        		String colName = scType.getCollection(tabCode, dateDel);
        		if(collections.remove(colName)){
        			logger.info(new StringBuilder("准备删除").append(colName).toString());
            		CollectionAdminResponse res = CollectionAdminRequest.deleteCollection(colName, solrServer);
            		logger.info(new StringBuilder().append(res.getStatus()).append(">>>>>>>删除").append(colName).append(res.isSuccess() ? "成功" : "失败").toString());
            		
            		// The HDFS directory is removed recursively after the delete request, whether
            		// or not Solr reported success.
            		Path colPath = new Path(new StringBuilder("/solr/").append(colName).toString());
            		if(fs.exists(colPath)){
            			fs.delete(colPath, true);
            		}
            	}
    		}
    		}
    	}catch(Exception e){
			logger.error("SolrCollectionTask 执行出错：", e);
		}finally{
			if(solrServer!=null){
				solrServer.shutdown();
			}
		}
	}
	
}
