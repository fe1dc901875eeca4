/*
 * A ZooKeeper watcher, one per classifier, that elects the address serving a context's counters.
 * registe creates a persistent node under /bdp-migrate/ holding this host's address only if the
 * node is absent, so getAddress returns the first registrant's address. process only logs events.
 */
package com.obnera.bdp.common.outputformat.reform;

import com.obnera.bdp.common.control.ClusterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class ContextServiceWatcher implements Watcher {

	private static final Log log = LogFactory.getLog(ContextServiceWatcher.class);

    /**
     * ZooKeeper session timeout in milliseconds, 30 s.
     */
    private static int ZK_TIMEOUT = 30 * 1000;

    /**
     * Keyed by the classifier's hashCode and equals; access is guarded by the synchronized
     * getInstance.
     */
    private static Map<ContextClassifier, ContextServiceWatcher> instances = new HashMap<ContextClassifier, ContextServiceWatcher>();

	private ZooKeeper zk;

	private String path = "/bdp-migrate/";
	
	private ContextServiceWatcher(ContextClassifier classifier) throws Exception {
		zk = new ZooKeeper(ClusterConstant.ZK_QUORUM, ZK_TIMEOUT, this);
		// Each instance's node path is the shared prefix plus the classifier identity.
		path = path + classifier.getIdentity();
	}

	public static synchronized ContextServiceWatcher getInstance(ContextClassifier classifier) throws Exception {
		ContextServiceWatcher instance = instances.get(classifier);
		if(instance == null) {
			instance = new ContextServiceWatcher(classifier);
			instances.put(classifier, instance);
		}
		return instance;
	}

    protected List<String> getChildren(String path, boolean watch) throws Exception {
      try {
    	  //返回一个节点下的所有子节点
        return zk.getChildren(path, watch);
      } catch (KeeperException.NoNodeException e) {
        // If the node has appeared since the failed call, the original error is rethrown;
        // otherwise a missing node yields an empty list. The exists call also sets a watch.
        if (zk.exists(path, true) != null) {
          throw e;
        }
        log.debug("节点不存在:" + path);
        return new ArrayList<String>();
      }
    }
	
    @Override
    public void process(WatchedEvent event) {
      String path = event.getPath();
      log.info("收到zookeeper事件通知:" + event.getState() + " 路径:" + path + " 类型:" + event.getType());
    }
    
	/**
	 * An existing node is kept untouched, so the first host to register stays the service address.
	 */
	public void registe() throws Exception {
		try {
			zk.create(path, ClusterConstant.HOST_ADDRESS.getBytes(),
					ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e) {
			log.debug("NodeExists for " + path);
		}		
	}
	
	/**
	 * Decodes the node bytes with the platform default charset, matching how registe encoded them.
	 */
	public String getAddress() throws Exception {
		byte[] data = zk.getData(path, false, null);
		return new String(data);
	}
}
