/*
 * Keeps SolrServerManager's server list equal to the children of /solr/live_nodes in ZooKeeper.
 * startup reads them once and arms watches. process resyncs on creation, deletion or child changes
 * of that node, always passing the whole current set rather than the changes. Child names are
 * turned into server names by removing the _solr text. A shared singleton holds the session, which
 * is replaced and re-armed when it expires.
 */
package com.obnera.bdp.query.coordination;

import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.query.solr.SolrServerManager;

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
 * 维护solr服务器列表
 *
 */
public class SolrNodeWatcher implements Watcher {

	private static final Log log = LogFactory.getLog(SolrNodeWatcher.class);
	
	private static SolrNodeWatcher instance;
	private ZooKeeper zk;
	
	private SolrNodeWatcher() throws Exception{
		zk = new ZooKeeper(ClusterConstant.ZK_QUORUM, 500000, this);
	}
	
	protected static synchronized SolrNodeWatcher getInstance() throws Exception {
		if (instance == null) {
			instance = new SolrNodeWatcher();
		}
		return instance;
	}
	
	/**
	 * 初始化目录
	 * @throws Exception 
	 */
	public void startup() throws Exception {
		
		// The exists watch reports creation or deletion of the node even when it is absent at
		// startup.
		Stat stat = zk.exists("/solr/live_nodes", true);
		if (stat != null) {
			syncNode("/solr/live_nodes");
		}
		log.info("solr活跃节点监听……………ZK:" + ClusterConstant.ZK_QUORUM);
	}
	
	private void syncNode(String path) throws Exception {
		Set<String> serverSet = new HashSet<String>();
		List<String> liveNodes = getChildren(path, true);
		for(String liveNode: liveNodes) {
			// replace removes every occurrence of _solr, so host1:8983_solr becomes host1:8983.
			serverSet.add(liveNode.replace("_solr", ""));
		}
		// After the node is deleted the child list is empty, so an empty set is passed.
		SolrServerManager.updateServer(serverSet);
	}
	
	/**
	 * An absent node gives an empty list and leaves an exists watch, so its creation is reported.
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
		// Connected events with a path are handled; an expired session is replaced by a new one.
		// Failures are logged, so the watcher keeps running.
		if (Event.KeeperState.SyncConnected == event.getState()) {
			if (path != null) {
				try {
					switch (event.getType()) {
				    case NodeDeleted:
				    case NodeCreated:
				    	/*
				    	 *  监听路径增加  /solr/live_nodes
				    	 */
				    	if (path.equals("/solr/live_nodes")) {
				    		// On creation the child watch is set and the server list is updated
				    		// from the current children.
				    		syncNode(path);
				    	}
				    	break;
					case NodeChildrenChanged: // 活跃节点变化
						/*
						 *  同步节点  /solr/live_nodes
						 */
						if (path.equals("/solr/live_nodes")) {	// 更新solr服务器列表
							syncNode(path);
						}
						break;
					default:
						break;
				    }
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		} else if (Event.KeeperState.Expired == event.getState()) {
			try {
				// The new session has no watches, so startup runs again to re-read the live nodes
				// and re-arm them.
				zk = new ZooKeeper(ClusterConstant.ZK_QUORUM, 500000, this);
				startup();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
