/*
 * Caches one SCollection per collection name and creates it on first request with a client aimed
 * at a server from SolrServerManager.getRandomServer, so later requests for that name reuse the
 * same server. Both methods are synchronized on the pool. getInstance builds a new pool on every
 * call, so each pool has its own cache.
 */
package com.obnera.bdp.query.solr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.impl.HttpSolrServer;

public class SCollectionPool{
	public static final Log log = LogFactory.getLog(SCollectionPool.class);
	
	private SCollectionPool(){}
	public static SCollectionPool getInstance(){
		return new SCollectionPool();
	}
	
	private Map<String,SCollection> scollectionMap = new HashMap<String, SCollection>();
	
	public synchronized SCollection getSCollection(String scollectionName) throws IOException{
		SCollection scollection = scollectionMap.get(scollectionName);
		if(scollection==null){
			HttpSolrServer solrServer = new HttpSolrServer("http://" + SolrServerManager.getRandomServer()+"/solr/" + scollectionName);
			scollection = new SCollection(solrServer);
			scollectionMap.put(scollectionName, scollection);
			log.debug("get scollection:"+scollectionName);
		}
		return scollection;
	}

	public synchronized void close(){
		for(Map.Entry<String,SCollection> entry:scollectionMap.entrySet()){
			try{
				SCollection scollection = entry.getValue();
				if(scollection!=null){
					scollection.close();
				}
			}catch(Exception e){
				// A failure closing one collection is logged, and the loop goes on to close the
				// rest.
				log.warn(e.getMessage(),e);
			}
			
		}
	}
}
