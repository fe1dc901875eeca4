/*
 * Keeps one process-wide registry of indexes per table, keyed by table code and then by index
 * position, and picks an index that a query condition can use. Every method that changes the
 * registry takes the write lock, and buildIndexCondition takes the read lock, so all of them share
 * one lock. deleteIndex and deleteTable work as a sync step: the caller passes everything that
 * still exists, and any entry not in that set is removed. buildIndexCondition maps each plain
 * comparison to its column index in the message headers. It then returns the first index whose
 * leading fields all have comparisons.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.FieldAdapter;
import com.obnera.bdp.common.control.CtlMsg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HBase链式索引管理
 *
 */
public class HbaseChainIndexManager {
    private static final Log log = LogFactory.getLog(HbaseChainIndexManager.class);
    
    //-----表 对应的 多组索引------
    //key_tabCode,  key_indexPosition value_IndexField
    private static final Map<String, Map<Integer, IndexField>> indexMap = new HashMap<String, Map<Integer, IndexField>>();
    
    /**
     * Non-fair read-write lock. Several readers can run buildIndexCondition at once, while any
     * writer waits for all of them to finish.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);
    private static final Lock read = lock.readLock();
    private static final Lock write = lock.writeLock();

    /**
     * 初始化模拟测试的 链式索引
     */
    public static void setIndex() {
    	write.lock();
    	try {
    		{
        		// Puts a new map for table "31", which replaces any indexes already held for that
        		// table. It adds index position 3 over field positions 1 and 9, and index position
        		// 0 over field position 16.
        		String tabCode = "31";
        		Map<Integer, IndexField> tabIndexMap = new HashMap<Integer, IndexField>();
        		indexMap.put(tabCode, tabIndexMap);
        		
        		int indexPosition = 3;
        		IndexField indexField = new IndexField(tabCode, indexPosition, 1, 9);
        		tabIndexMap.put(indexPosition, indexField);
        		
        		indexPosition = 0;
        		indexField = new IndexField(tabCode, indexPosition, 16);
        		tabIndexMap.put(indexPosition, indexField);
    		}
    	} finally {
    		write.unlock();
    	}
    }

    /**
     * 
     * @param indexField 索引对象，由调用方填充indexPosition
     */
    public static void updateIndex(IndexField indexField) {
    	write.lock();
    	try {
    		// The table's map is created on first use. An index with a position that is already
    		// present replaces the earlier one.
    		Map<Integer, IndexField> tabIndexMap = indexMap.get(indexField.getTabCode());
			if (tabIndexMap == null) {
				tabIndexMap = new HashMap<Integer, IndexField>();
				indexMap.put(indexField.getTabCode(), tabIndexMap);
			}
			tabIndexMap.put(indexField.getIndexPosition(), indexField);
			log.info("------>updateIndex:" + indexField);
    	} finally {
    		write.unlock();
    	}
    }
    
    /**
     * 
     * @param tabCode
     * @param indexFieldSet 存在的索引对象，基本上是转换成离散存放在map中，删除也需要传一个set过来，清除map中 不被包含的无效索引
     */
    public static void deleteIndex(String tabCode, Set<IndexField> indexFieldSet) {
    	write.lock();
    	try {
    		Map<Integer, IndexField> tabIndexMap = indexMap.get(tabCode);
    		if (tabIndexMap == null) {
    			return;
    		}
    		Iterator<Map.Entry<Integer, IndexField>> iter = tabIndexMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, IndexField> entry = iter.next();
				IndexField indexField = entry.getValue();
				// contains relies on IndexField.equals, which compares table code, position and
				// field list. An entry at the same position whose field list has changed is
				// therefore removed too.
				if (!indexFieldSet.contains(indexField)) {
					iter.remove();
					log.info("------>deleteIndex:" + indexField);
				}
			}
    	} finally {
    		write.unlock();
    	}
    }
    
  //此表暂时不包含任何索引
    public static boolean addTable(String tabCode) {
    	write.lock();
    	try {
    		Map<Integer, IndexField> tabIndexMap = indexMap.get(tabCode);
    		// Returns false when the table is already registered, and leaves its existing indexes
    		// untouched.
    		if (tabIndexMap != null) {
    			return false;
    		}
    		tabIndexMap = new HashMap<Integer, IndexField>();
			indexMap.put(tabCode, tabIndexMap);
			log.info("------>addTable:" + tabCode);
    	} finally {
    		write.unlock();
    	}
    	// Reached only after an empty map was added for a table that was not there before.
    	return true;
    }
    
    /**
     * 
     * @param tabSet 存在的表
     */
    public static void deleteTable(Set<String> tabSet) {
    	write.lock();
    	try {
    		Iterator<Map.Entry<String, Map<Integer, IndexField>>> iter = indexMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Map<Integer, IndexField>> entry = iter.next();
				String tabCode = entry.getKey();
				// A table missing from tabSet is removed together with all of its indexes.
				if (!tabSet.contains(tabCode)) { //表已不存在
					iter.remove();
					log.info("------>deleteTable:" + tabCode);
				}
			}
    	} finally {
    		write.unlock();
    	}
    }

    /**
     * 构建出符合要求的指示条件
     * @param tabMsg
     * @param condition 有需要，包含OR关系
     * @return
     */
    public static HbaseIndexQuery buildIndexCondition(CtlMsg tabMsg, Condition condition) {
    	read.lock();
    	try {
    		Map<Integer, IndexField> tabIndexMap = indexMap.get(tabMsg.tableCode);
    		// An unknown table gives null. A known table with no indexes also gives null, because
    		// the loop below has nothing to visit.
    		if (tabIndexMap == null) {
    			return null;
    		}
    		
    		Map<Integer, Compare> compareMap = new HashMap<Integer, Compare>();
    		for (int i = 0; i < condition.size(); i++) {
    			ICompare icompare = condition.get(i);
    			//其中有或关系则不用
    			if (icompare instanceof Compare) {
    				Compare compare = (Compare) icompare;
    				String field = ((Field) compare.left).toString();
    				int fieldIndex = tabMsg.heads.indexOf(field);
					String adapterField = null;
					// When the field is not a header, this falls back to the table column that
					// FieldAdapter maps it to. Without a match, the comparison is dropped.
					if (fieldIndex < 0 && (adapterField = FieldAdapter.getTableFieldByComplexField(tabMsg.tableCode, field)) != null) {
						fieldIndex = tabMsg.heads.indexOf(adapterField);
					}
					if (fieldIndex >= 0) {
						//将原本column的比较转换成 以数组下标作为column的比较
						//注意：右侧的Value对象可以复用，但是左侧的Field要新建
    					Compare fiCompare = new Compare(new Field(String.valueOf(fieldIndex)), (Value)compare.right, compare.getLogic());
    					// Keyed by column index, so a second comparison on the same column
    					// replaces the first. For example, a field at header position 9 becomes
    					// Field "9".
    					compareMap.put(fieldIndex, fiCompare);
					}
    			}
    		}
    		
    		HbaseIndexQuery simpleIndexQuery = null;
    		Condition indexCondition = new Condition();
    		for (Map.Entry<Integer, IndexField> entry : tabIndexMap.entrySet()) {
    			// One Condition is reused for each index. This works because a match returns at
    			// once, and the object is never cleared after it has been handed out.
    			indexCondition.clear();
    			IndexField indexColumn = entry.getValue();
    			List<Integer> fieldPositions = indexColumn.getFieldPosition();
    			// Matching is by prefix and stops at the first field without a comparison. For
    			// fields [1, 9], comparisons on 1 and 9 give two entries, and a comparison on 1
    			// alone gives one. A comparison on 9 alone gives none, so that index is skipped.
    			for (Integer fieldPosition : fieldPositions) {
    				Compare compare = compareMap.get(fieldPosition);
    				if (compare == null) { //此索引无法匹配比较器
    					break;
    				}
    				indexCondition.add(compare);
    			}
    			if (!indexCondition.isEmpty()) { //获取一条索引，就返回
    				// The first match in HashMap iteration order wins. Which index is chosen among
    				// several usable ones therefore depends on map order.
    				return new HbaseIndexQuery(tabMsg.tableCode, entry.getKey(), fieldPositions, indexCondition);
    			}
    		}
    		// This is still null here, so it is the result whenever no index matched.
    		return simpleIndexQuery;
    	} finally {
    		read.unlock();
    	}
    }


}
