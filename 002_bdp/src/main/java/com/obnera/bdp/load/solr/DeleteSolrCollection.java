/*
 * Deletes only the Solr collections named as command-line arguments, each with its HDFS directory
 * /solr/<name>. Setup matches the delete-all job: initialise coordination, register every listed
 * Solr server on one load-balanced client, and open the default Hadoop file system. Each argument
 * is checked against the watcher's current collection set. A known name gets a delete request
 * followed by recursive removal of its directory. Errors end the run after logging, and the client
 * is shut down in finally once created.
 */
package com.obnera.bdp.load.solr;

import com.obnera.bdp.query.coordination.MiddleController;
import com.obnera.bdp.query.coordination.SolrCollectionWatcher;
import com.obnera.bdp.query.solr.SolrServerManager;

import java.text.SimpleDateFormat;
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
 * 删除参数中指定的Solr Collection
 */
public class DeleteSolrCollection {
    
	private static Log logger =  LogFactory.getLog(DeleteSolrCollection.class);
	
    public static void main(String[] args) {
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
            
    		Set<String> collections = SolrCollectionWatcher.getInstance().getCollections();
    		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
    		// With no arguments the loop does nothing, but the client and file system are still
    		// set up and then released.
    		for(String dateDel : args){
    			String colName = dateDel;
    			// Names must match exactly; a name missing from the set produces no request, no
    			// HDFS change and no log line.
    			if(collections.contains(colName)){
    				logger.info(new StringBuilder("准备删除").append(colName).toString());
            		CollectionAdminResponse res = CollectionAdminRequest.deleteCollection(colName, solrServer);
            		// A failed delete is only logged, and the directory removal still runs.
            		logger.info(new StringBuilder().append(res.getStatus()).append(">>>>>>>删除").append(colName).append(res.isSuccess() ? "成功" : "失败").toString());
            		
            		Path colPath = new Path(new StringBuilder("/solr/").append(colName).toString());
            		if(fs.exists(colPath)){
            			fs.delete(colPath, true);
            		}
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
