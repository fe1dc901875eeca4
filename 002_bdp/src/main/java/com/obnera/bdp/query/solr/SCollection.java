/*
 * Wraps one HttpSolrServer client for a single collection; query passes the parameters straight to
 * it, and close shuts the client down.
 */
package com.obnera.bdp.query.solr;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.SolrParams;

public class SCollection {
	private HttpSolrServer solrServer;

	protected SCollection(HttpSolrServer solrServer) {
		this.solrServer = solrServer;
	}

	public void close() {
		solrServer.shutdown();
	}

	public QueryResponse query(SolrParams params) throws SolrServerException {
		return solrServer.query(params);
	}
}
