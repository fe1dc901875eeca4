/*
 * Mirrors Solr table and field settings from ZooKeeper into SolrCategoryManager. Each child of
 * /loadToHBase/solr/load is a table whose node data holds table attributes, and each grandchild is
 * a field whose data holds field attributes, both as key=value lines. startup takes a full
 * snapshot, and process then re-reads only the level an event touches, through syncTable or
 * syncField. Every read re-arms its one-shot watch, including the data watches set by readData, so
 * later changes keep arriving. When the session expires, it is replaced and the tree is read
 * again.
 */
package com.obnera.bdp.query.coordination;

import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.query.solr.SolrCategoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * 维护solr索引表及字段属性
 *
 */
public class SolrCategoryWatcher implements Watcher {

	private static final Log log = LogFactory.getLog(SolrCategoryWatcher.class);
	
	private static SolrCategoryWatcher instance;
	private ZooKeeper zk;
	
	public static final String TABLEATT_DISCARD_KEY = "discardFields";
	public static final String FIELDATT_TYPE_KEY = "fieldType";
	public static final String FIELDATT_ALIAS_KEY = "alias";
	
	private SolrCategoryWatcher() throws Exception{
		zk = new ZooKeeper(ClusterConstant.ZK_QUORUM, 500000, this);
	}
	
	protected static synchronized SolrCategoryWatcher getInstance() throws Exception {
		if (instance == null) {
			instance = new SolrCategoryWatcher();
		}
		return instance;
	}
	
	/**
	 * 初始化目录
	 * @throws Exception 
	 */
	public void startup() throws Exception {
		
		Stat stat = zk.exists("/loadToHBase/solr/load", true);
		if (stat != null) {
			List<String> tableCodeList = getChildren("/loadToHBase/solr/load", true);
			for (String tableCode: tableCodeList) {
				getChildren("/loadToHBase/solr/load/" + tableCode, true);
			}
			syncSnapshots();
		}
		log.info("solr索引更新监听……………ZK:" + ClusterConstant.ZK_QUORUM);
	}
	
	private String readData(String path) throws Exception {
		// Passing true sets a data watch, so a later change to this node raises NodeDataChanged;
		// bytes are decoded with the platform default charset.
		byte[] data = zk.getData(path, true, null);
		if (data != null) {
			return new String(data);
		} else {
			return null;
		}
	}
	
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
		// Failures are logged, so later events are still processed.
		if (Event.KeeperState.SyncConnected == event.getState()) {
			if (path != null) {
				try {
					switch (event.getType()) {
				    case NodeCreated:
				    	/*
				    	 *  监听路径增加  /loadToHBase/solr/load -> /loadToHBase/solr/load/#TABLECODE
				    	 */
				    	if (path.equals("/loadToHBase/solr/load")) {
				    		// Creation of the root triggers a full snapshot, which also arms child
				    		// watches on every table.
				    		syncSnapshots();
				    	}
				    	break;
				    case NodeDeleted:
				    	if (path.equals("/loadToHBase/solr/load")) {
				    		// The root's children are read as an empty list here, so deleteTable
				    		// receives an empty set.
				    		syncTable();
				    	}
				    	break;
					case NodeChildrenChanged: // 索引变化
						/*
						 *  同步节点  /loadToHBase/solr/load/#TABLECODE/#FIELDCODE
						 */
						if (path.startsWith("/loadToHBase/solr/load/")) {	// 字段表及相应字段的属性
							syncField(path, null);
						} else if (path.equals("/loadToHBase/solr/load")) {	// 同步表
							syncTable();
						}
						break;
					case NodeDataChanged: // 表或字段属性变化
						if (path.startsWith("/loadToHBase/solr/load/")) {
							// A remainder with no slash is a table node, whose attributes are
							// re-read along with its fields. Otherwise it is a field node, e.g.
							// T1/F1, and its table /loadToHBase/solr/load/T1 is resynced without
							// table attributes.
							String rest = path.substring("/loadToHBase/solr/load/".length());
							if (rest.indexOf('/') < 0) {
								syncField(path, readNodeAttribute(path));
							} else {
								syncField(path.substring(0, path.lastIndexOf('/')), null);
							}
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
				zk = new ZooKeeper(ClusterConstant.ZK_QUORUM, 500000, this);
				startup();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 读取字段属性值
	 * @param path
	 * @return
	 */
	private NodeAttribute readNodeAttribute(String path) throws Exception {
		NodeAttribute att = new NodeAttribute();
		String fieldData = readData(path);
		if (fieldData != null) {
			String[] lines = fieldData.split("\n");
			for(String line: lines) {
				// Lines without '=' are skipped, and only the text up to a second '=' is kept, so
				// alias=a=b stores a under alias. Null or empty data gives an empty attribute set.
				String[] kv = line.split("=");
				if (kv.length >= 2) {
					att.set(kv[0], kv[1]);
				}
			}
			return att;
		}
		return att;
	}
	
	/**
	 * 同步字段，同时更新表字段属性
	 * @param path
	 * @throws Exception 
	 */
	private void syncField(String path, NodeAttribute tabAtt) throws Exception {
		// The table code is the last segment, so syncField must be given a table path, never a
		// field path.
		String tableCode = path.substring(path.lastIndexOf('/')+1);
		
		Map<Field, NodeAttribute> fields = new HashMap<Field, NodeAttribute>();
		List<String> fieldList = getChildren(path, true);
		for(String field: fieldList) {
			// Each field's data is read with a watch, so a change to a field's attributes raises
			// NodeDataChanged on that field.
			NodeAttribute att = readNodeAttribute(path + "/" + field);
			fields.put(new Field(field), att);
		}
		// With null table attributes only field attributes are refreshed.
		SolrCategoryManager.updateField(tableCode, tabAtt, fields);
	}

	private void syncTable() throws Exception {
		List<String> tableCodeList = getChildren("/loadToHBase/solr/load", true);
		for (String tableCode: tableCodeList) {
			// Reading the table attributes here also re-arms the table node's data watch, even
			// when addTable returns false.
			NodeAttribute tabAtt = readNodeAttribute("/loadToHBase/solr/load/" + tableCode);
			// A new table's fields are read, with a watch for field changes, only when addTable
			// returns true.
			if (SolrCategoryManager.addTable(tableCode, tabAtt)) {
				syncField("/loadToHBase/solr/load/" + tableCode, null);
			}
		}
		SolrCategoryManager.deleteTable(new HashSet<String>(tableCodeList));
	}
	
	/**
	 * 程序启动时读取zk同步solr配置信息
	 * @throws Exception
	 */
	private void syncSnapshots() throws Exception {
		// Unlike syncTable, the snapshot passes each table's attributes and fields straight to
		// updateField and calls no delete method.
		List<String> tableCodeList = getChildren("/loadToHBase/solr/load", true);
		for (String tableCode: tableCodeList) {
			NodeAttribute tabAtt = readNodeAttribute("/loadToHBase/solr/load/" + tableCode);
			Map<Field, NodeAttribute> fields = new HashMap<Field, NodeAttribute>();
			String tabPath = "/loadToHBase/solr/load/" + tableCode;
			List<String> fieldList = getChildren(tabPath, true);
			for(String field: fieldList) {
				NodeAttribute att = readNodeAttribute(tabPath + "/" + field);
				fields.put(new Field(field), att);
			}
			SolrCategoryManager.updateField(tableCode, tabAtt, fields);
		}
	}
}
