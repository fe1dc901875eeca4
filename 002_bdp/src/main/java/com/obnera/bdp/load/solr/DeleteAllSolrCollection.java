/*
 * Removes every Solr collection the watcher currently reports, together with its HDFS directory
 * under /solr. It first initialises the coordination layer and registers each listed Solr server
 * on one load-balanced client. Then, for each collection, it sends a delete request and
 * recursively removes /solr/<name> if that path exists. Any exception stops the loop and is only
 * logged, and the client is shut down in finally once it has been created.
 */
package com.obnera.bdp.load.solr;

import com.obnera.bdp.query.coordination.MiddleController;
import com.obnera.bdp.query.coordination.SolrCollectionWatcher;
import com.obnera.bdp.query.solr.SolrServerManager;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.solr.client.solrj.impl.LBHttpSolrServer;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;

/**
 * 删除全部Solr Collection
 */
public class DeleteAllSolrCollection {
    
	private static Log logger =  LogFactory.getLog(DeleteAllSolrCollection.class);
	
    public static void main(String[] args) throws Exception{
    	LBHttpSolrServer solrServer = null;
    	try{
    		solrServer = new LBHttpSolrServer();
            MiddleController.init();
            for(String server : SolrServerManager.getServerList()){
            	String solrUrl = new StringBuilder().append("http://").append(server).append("/solr").toString();
            	logger.debug(solrUrl);
                solrServer.addSolrServer(solrUrl);
            }
            
            FileSystem fs = FileSystem.get(new Configuration());
            
    		// The set is read once before the loop, so collections created while the job runs are
    		// not deleted.
    		Set<String> collections = SolrCollectionWatcher.getInstance().getCollections();
    		for(String colName : collections){
    			logger.info(new StringBuilder("准备删除").append(colName).toString());
        		CollectionAdminResponse res = CollectionAdminRequest.deleteCollection(colName, solrServer);
        		// The result is only logged: the HDFS directory below is removed whether or not
        		// Solr reported success.
        		logger.info(new StringBuilder().append(res.getStatus()).append(">>>>>>>删除").append(colName).append(res.isSuccess() ? "成功" : "失败").toString());
        		
        		Path colPath = new Path(new StringBuilder("/solr/").append(colName).toString());
        		if(fs.exists(colPath)){
        			fs.delete(colPath, true);
        		}
    		}
    	}catch(Exception e){
    		logger.error(e.getMessage(), e);
    	}finally{
    		if(solrServer!=null){
    			solrServer.shutdown();
    		}
    	}
    }
    
}
