/*
 * Keeps a process-wide registry, keyed by table code, of table attributes and per-field
 * attributes, held in static state guarded by one non-fair read-write lock. The three mutators
 * take the write lock and the lookups take the read lock. Lookups map condition fields to their
 * stored alias names when building index filters, and they return a table's discard-field list.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.coordination.NodeAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SolrCategoryManager {
	private static final Log log = LogFactory.getLog(SolrCategoryManager.class);

	private static final Map<String, TabCategory> categoryMap = new HashMap<String, TabCategory>();
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(
			false);
	private static final Lock read = lock.readLock();
	private static final Lock write = lock.writeLock();

	public static void updateField(String tabCode, NodeAttribute tabAtt,
			Map<Field, NodeAttribute> fields) {
		write.lock();
		try {
			TabCategory category = categoryMap.get(tabCode);
			if (category == null) {
				category = new TabCategory();
				categoryMap.put(tabCode, category);
			}
			// A null tabAtt keeps any attribute set earlier, while fields is always replaced, even
			// by null.
			if (tabAtt != null)
				category.setTabAtt(tabAtt);
			category.setFields(fields);
			log.info(tabCode + (tabAtt != null ? tabAtt : "")
					+ "------>updateField:" + fields);
		} finally {
			write.unlock();
		}

	}

	/**
	 * Returns true only when the table was not yet registered; otherwise it replaces the attribute
	 * and returns false.
	 */
	public static boolean addTable(String tabCode, NodeAttribute tabAtt) {
		write.lock();
		try {
			log.info("------>updateTable:" + tabCode + ":" + tabAtt);
			TabCategory category = categoryMap.get(tabCode);
			if (category == null) {
				category = new TabCategory();
				category.setTabAtt(tabAtt);
				categoryMap.put(tabCode, category);
				return true;
			}
			category.setTabAtt(tabAtt);
			return false;

		} finally {
			write.unlock();
		}

	}

	/**
	 * Removes every registered table whose code is not in tabSet, so the set is the full list of
	 * tables to keep; an empty set clears the registry.
	 */
	public static void deleteTable(Set<String> tabSet) {
		write.lock();
		try {
			for (Iterator<Map.Entry<String, TabCategory>> iter = categoryMap
					.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, TabCategory> entry = iter.next();
				String tabCode = entry.getKey();
				if (!tabSet.contains(tabCode)) {
					iter.remove();
					log.info("------>deleteTable:" + tabCode);
				}
			}

		} finally {
			write.unlock();
		}

	}

	/**
	 * 构建索引列
	 * 
	 * @param tabMsg
	 * @param condition
	 *            字段条件为字段全名
	 */
	public static SolrFilterQuery buildIndexCondition(CtlMsg tabMsg,
			Condition condition) {
		read.lock();

		try {
			Map<Field, NodeAttribute> fields = null;
			// Returns null when the table, its field map or any matching comparison is missing,
			// meaning no index filter can be built.
			TabCategory category = categoryMap.get(tabMsg.tableCode);
			if (category == null)
				return null;
			fields = category.getFields();
			if (fields == null)
				return null;
			List<Field> conditionFields = new ArrayList<Field>();
			Condition indexCondition = new Condition();
			for (int i = 0; i < condition.size(); i++) {
				// Only plain Compare entries are considered, and other ICompare kinds are skipped;
				// for example, three entries (one nested, one on an unregistered field and one on
				// a registered field) give a filter holding that one comparison.
				ICompare icompare = (ICompare) condition.get(i);
				if (icompare instanceof Compare) {
					Compare compare = (Compare) icompare;

					if (fields.containsKey(compare.left)) {// 以全名为key
						NodeAttribute att = fields.get(compare.left);
						String storedName = att.get("alias");// 返回java名称
						if (storedName != null) {// 设置了java名称
							// The alias replaces the left field on a clone rather than on the
							// caller's Compare.
							Compare compareNew = compare.clone();
							compareNew.left = new Field(storedName);
							conditionFields.add((Field) compareNew.left);
							indexCondition.add(compareNew);
						} else {// 未设置java名称，使用默认名称
							conditionFields.add((Field) compare.left);
							indexCondition.add(compare);
						}

					}
				}
			}
			if (indexCondition.isEmpty())
				return null;
			return new SolrFilterQuery((tabMsg.tableCode), conditionFields,
					indexCondition, null);
		} finally {
			read.unlock();
		}

	}

	public static String[] getDiscardFields(String tabCode) {
		read.lock();
		try {
			NodeAttribute tabAtt = null;
			TabCategory category = categoryMap.get(tabCode);
			if (category == null)
				return null;
			if ((tabAtt = category.getTabAtt()) == null)
				return null;
			String discardFieldsValue = tabAtt
					.get("discardFields");
			if (discardFieldsValue == null)
				return null;
			// A value of "a,b" gives {"a", "b"}; split keeps inner empty strings but drops
			// trailing ones.
			return discardFieldsValue.split(",");
		} finally {
			read.unlock();
		}

	}

	public static String getFieldType(String tabCode, String field) {
		read.lock();
		read.unlock();
		return null;
	}
}
