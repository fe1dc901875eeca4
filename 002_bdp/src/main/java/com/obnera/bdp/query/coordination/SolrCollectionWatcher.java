/*
 * Reads the names of Solr collections registered under /solr/collections in ZooKeeper on request.
 * process only logs the events it receives, and nothing is re-read in response to them, since
 * getCollections reads without watches.
 */
package com.obnera.bdp.query.coordination;

import com.obnera.bdp.common.control.ClusterConstant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * 维护solr集合列表
 *
 */
public class SolrCollectionWatcher implements Watcher {

	private static final Log log = LogFactory.getLog(SolrNodeWatcher.class);
	
	private static SolrCollectionWatcher instance;
	private ZooKeeper zk;
	
	private SolrCollectionWatcher() throws Exception{
		zk = new ZooKeeper(ClusterConstant.ZK_QUORUM, 500000, this);
	}
	
	public synchronized static SolrCollectionWatcher getInstance() throws Exception {
		if (instance == null) {
			instance = new SolrCollectionWatcher();
		}
		return instance;
	}
	
	/**
	 * A missing node yields an empty list; the fallback exists call sets a watch even when watch
	 * is false, and the resulting event is only logged.
	 */
	private List<String> getChildren(String path, boolean watch) throws Exception {
		try {
			return zk.getChildren(path, watch);
		} catch (KeeperException.NoNodeException e) {
			if (zk.exists(path, true) != null) {
				throw e;
			} else {
				log.debug("节点不存在:" + path);
			}
		}
		return new ArrayList<String>();
	}
	
	public void process(WatchedEvent event) {
		String path = event.getPath();
		log.info("收到zookeeper事件通知:" + event.getState() + " 路径:" + path + " 类型:" + event.getType());
	}
	
	/**
	 * 获取集合列表
	 * @return
	 */
	public Set<String> getCollections() throws Exception {
		// Returns an empty set when /solr/collections does not exist; otherwise the set holds one
		// entry per child node name.
		Set<String> collections = new HashSet<String>();
		Stat stat = zk.exists("/solr/collections", false);
		if (stat != null) {
			List<String>  collectionNames = getChildren("/solr/collections", false);
			for(String c: collectionNames) {
				collections.add(c);
			}
			return collections;
		} else {
			return collections;
		}
	}
}
