/*
 * Starts the HBase index, Solr live node and Solr category watchers in that order; each failure is
 * logged as a warning, so one failing watcher does not stop the others.
 */
package com.obnera.bdp.query.coordination;

import org.apache.log4j.Logger;

public class MiddleController {
	
	private static final Logger log = Logger.getLogger(MiddleController.class);
	
	public static void init() throws Exception {
		try {
			HbaseIndexWatcher.getInstance().startup();
		} catch (Exception e) {
			log.warn("启动监听Hbase索引失败", e);
		}
		try {
			SolrNodeWatcher.getInstance().startup();
		} catch (Exception e) {
			log.warn("启动监听Solr服务节点失败", e);
		}
		try {
			SolrCategoryWatcher.getInstance().startup();
		} catch (Exception e) {
			log.warn("启动监听Solr索引失败", e);
		}
	}
}
