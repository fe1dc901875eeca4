/*
 * Keeps the in-process HBase index registry in step with ZooKeeper nodes under /loadToHBase/index,
 * where each child names a table and each grandchild encodes one index as start_positions. startup
 * reads the tree once and arms watches. process then reacts to events by re-reading the changed
 * level through syncTable or syncIndex, which pass current state to HbaseChainIndexManager.
 * ZooKeeper watches fire once, so every read passes watch=true to re-arm them. One instance with
 * one session is shared, and getInstance must be called before startup.
 */
package com.obnera.bdp.query.coordination;

import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.query.hbase.index.HbaseChainIndexManager;
import com.obnera.bdp.query.hbase.index.IndexField;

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

public class HbaseIndexWatcher implements Watcher {

	private static final Log log = LogFactory.getLog(HbaseIndexWatcher.class);
	
	/**
	 * Lazily created singleton; the session in zk is replaced in place when it expires, so callers
	 * keep the same object.
	 */
	private static HbaseIndexWatcher instance;
	private ZooKeeper zk;
	
	private HbaseIndexWatcher() throws Exception {
		// Requests a 500000 ms session timeout and registers this object as the default watcher,
		// so session-state events and every watch set with watch=true arrive in process.
		zk = new ZooKeeper(ClusterConstant.ZK_QUORUM, 500000, this);
	}
	
	protected static synchronized HbaseIndexWatcher getInstance() throws Exception {
		if (instance == null) {
			instance = new HbaseIndexWatcher();
		}
		return instance;
	}
	
	public void startup() throws Exception {
		/*
		 * 判断是否存在索引节点，如果存在，则监听各表节点并同步索引
		 */
		if (zk.exists("/loadToHBase/index", true) != null) {
			List<String> tableCodeList = getChildren("/loadToHBase/index", true);
			for (String tableCode: tableCodeList) {
				getChildren("/loadToHBase/index/" + tableCode, true);
			}
			syncSnapshots();
		}

		log.info("hbase索引更新监听……………ZK:" + ClusterConstant.ZK_QUORUM);
	}
	
	/**
	 * Returns the children or, when the node is missing, an empty list; the fallback exists call
	 * leaves a watch so a later creation raises NodeCreated. If the node reappears between the two
	 * calls, the original NoNodeException is rethrown.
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
		// Connected events that carry a path are handled, since session state events have
		// none; an expired session is replaced by a new one. Failures are logged, not rethrown,
		// so later events are still processed.
		if (Event.KeeperState.SyncConnected == event.getState()) {
			if (path != null) {
				try {
					switch (event.getType()) {
				    case NodeCreated:
				    	/*
				    	 *  监听路径增加  /loadToHBase/index -> /loadToHBase/index/#TABLECODE
				    	 */
				    	if (path.equals("/loadToHBase/index")) {
				    		syncTable();
				    	}
				    	break;
				    case NodeDeleted:
				    	if (path.equals("/loadToHBase/index")) {
				    		syncTable();
				    	}
				    	break;
					case NodeChildrenChanged: // 索引变化
						/*
						 *  同步节点  /loadToHBase/index/#TABLECODE
						 */
						if (path.startsWith("/loadToHBase/index/")) {
							syncIndex(path);
						} else if (path.equals("/loadToHBase/index")) {
							syncTable();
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
				// Watches from the old session are gone, so startup runs again on the new handle
				// to re-read the tree and re-arm them.
				zk = new ZooKeeper(ClusterConstant.ZK_QUORUM, 500000, this);
				startup();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

	}

	/**
	 * 解析索引字段
	 * @param indexFields
	 * @param tableCode
	 * @return
	 */
	private IndexField getIndexField(String tableCode, String indexFields) {
		// Index names have the form start_positions; for example "3_1,2" gives startPosition 3 and
		// positions [1, 2]. A name with no underscore or with non-numeric parts throws, and
		// process logs the exception.
		String[] str = indexFields.split("_");
		List<Integer> posList = new ArrayList<Integer>();
		for(String strPosition: str[1].split(",")) {
			posList.add(Integer.parseInt(strPosition));
		}
		int startPosition = Integer.valueOf(str[0]);
		return new IndexField(tableCode, startPosition, posList);
	}
	
	/**
	 * 同步表的hbase索引，并删除已不存在的索引
	 * @param path
	 */
	private void syncIndex(String path) throws Exception {
		// The table code is the last path segment, so /loadToHBase/index/T1 gives T1.
		String tableCode = path.substring(path.lastIndexOf('/')+1);
		List<String> list = getChildren(path, true);
		Set<IndexField> indexSet = new HashSet<IndexField>();
		for(String indexFields: list) {
			IndexField indexField = getIndexField(tableCode, indexFields);
			indexSet.add(indexField);
			HbaseChainIndexManager.updateIndex(indexField);
		}
		// Called only after every index just read has been updated; deleteIndex receives exactly
		// the set of indexes currently listed under this table node.
		HbaseChainIndexManager.deleteIndex(tableCode, indexSet);
	}

	private void syncTable() throws Exception {
		List<String> tableCodeList = getChildren("/loadToHBase/index", true);
		for (String tableCode: tableCodeList) {
			// A new table's indexes are read, with a child watch, only when addTable returns true.
			if (HbaseChainIndexManager.addTable(tableCode)) {
				syncIndex("/loadToHBase/index/" + tableCode);
			}
		}
		// Called with the table codes just read; after the root node is deleted this set is empty.
		HbaseChainIndexManager.deleteTable(new HashSet<String>(tableCodeList));
	}
	
	/**
	 * 程序启动时读取zk同步HBASE索引
	 * @throws Exception
	 */
	private void syncSnapshots() throws Exception {
		// Unlike syncTable and syncIndex, the startup snapshot only adds or updates indexes and
		// passes nothing to the delete methods.
		List<String> tableCodeList = getChildren("/loadToHBase/index", true);
		for(String tableCode: tableCodeList) {
			List<String> list = getChildren("/loadToHBase/index/" + tableCode, true);
			for(String indexFields: list) {
				IndexField indexField = getIndexField(tableCode, indexFields);
				HbaseChainIndexManager.updateIndex(indexField);
			}
		}
	}
}
