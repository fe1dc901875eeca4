/*
 * Chooses the storage backend that answers a search and builds that backend's searcher.
 * getQuerySchema reads the SearchCondition and returns a constant. For a condition-get command it
 * also builds the first non-empty query map, trying HBase filter, HBase index, Solr, Impala, then
 * Spark, and narrows the condition's table list to the tables in that map. Each constant's
 * buildSearcher then wraps the call parameters, request data, item range and condition in a
 * backend-specific condition object and returns a searcher that reports through the given
 * ReplyWorker. SOLR's builder reads the Solr filter map, so getQuerySchema, or whoever set that
 * map, must run first.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.config.HbaseTableConfig;
import com.obnera.bdp.common.config.ImpalaTableConfig;
import com.obnera.bdp.common.config.SolrTableConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.config.TableConfigGroup;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.DomainHelper;
import com.obnera.bdp.common.control.SCollectionType;
import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.hbase.HRowSchema;
import com.obnera.bdp.query.hbase.HbaseCondition;
import com.obnera.bdp.query.hbase.HbaseFilterQuery;
import com.obnera.bdp.query.hbase.HbaseSearcher;
import com.obnera.bdp.query.hbase.index.HbaseChainIndexManager;
import com.obnera.bdp.query.hbase.index.HbaseIndexQuery;
import com.obnera.bdp.query.impala.ImpalaCondition;
import com.obnera.bdp.query.impala.ImpalaFilterQuery;
import com.obnera.bdp.query.impala.ImpalaSearcher;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ItemRange;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.reply.ReplyWorker;
import com.obnera.bdp.query.search.ISearcher;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.solr.SolrCategoryManager;
import com.obnera.bdp.query.solr.SolrCondition;
import com.obnera.bdp.query.solr.SolrFilterQuery;
import com.obnera.bdp.query.solr.SolrSearcher;
import com.obnera.bdp.query.spark.SparkCondition;
import com.obnera.bdp.query.spark.SparkFilterQuery;
import com.obnera.bdp.query.spark.SparkSearcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum QuerySchema {
	
	HBASE {
		@Override
		public ISearcher<QueryResult<DataRecord>> buildSearcher(Call call, SearchCondition searchCondition, ItemRange itemRange, ReplyWorker replyWorker) throws Exception {
			// The task type supplies the parallelism, the table-to-domain mapping and the row
			// schema used below.
			TaskType taskType = call.getParam().getTasktype();
			
			HbaseCondition hbaseCondition = new HbaseCondition();
			hbaseCondition.setSearchCondition(searchCondition);
			hbaseCondition.setParam(call.getParam());
			hbaseCondition.setReqCmdData(call.getReqCmdData());
			hbaseCondition.setItemRange(itemRange);
			
			//附加条件
			Condition attachedCond = searchCondition.getCondition();
			// The attached condition becomes the second condition only when it is present and
			// non-empty, so an empty one leaves the HBase condition without a second filter.
			if (attachedCond != null && !attachedCond.isEmpty()) {
				hbaseCondition.setSecondCondition(searchCondition.getCondition());
			}
			
			int parallel = taskType.getQueryParallel();
			hbaseCondition.setParallel(parallel);
			
			// Tables are grouped by business domain, one TabQueryGroup per domain, and the config
			// group comes from the first table seen in that domain. For example, tables A and B in
			// domain D and C in domain E give two groups: D with [A, B] and E with [C]. The
			// HashMap does not keep the groups in table order.
			Map<BizDomain, TabQueryGroup> domainGroupMap = new HashMap<>();
			for (CtlMsg ctlMsg : searchCondition.getTabmsgs()) {
				
				BizDomain domain = taskType.getBizDomain(ctlMsg.tableCode);
				TabQueryGroup tabQueryGroup = domainGroupMap.get(domain);
				if (tabQueryGroup == null) {
					tabQueryGroup = new TabQueryGroup();
					tabQueryGroup.setTabDomain(domain);
					tabQueryGroup.setTabGroupMsg(new ArrayList<>());
					tabQueryGroup.setTabGroupQuery(searchCondition.getCondition());

					TableConfigGroup configGroup = (TableConfigGroup) searchCondition.getConfigMap().get(ctlMsg);
					tabQueryGroup.setConfigGroup(configGroup);
					
					domainGroupMap.put(domain, tabQueryGroup);
				}
				tabQueryGroup.getTabGroupMsg().add(ctlMsg);
			}
			List<TabQueryGroup> tabQueryGroups = new ArrayList<>(domainGroupMap.values());
			hbaseCondition.setTabQueryGroups(tabQueryGroups);
			
			// The row schema is resolved after the groups are set, because it is built from the
			// finished HBase condition.
			HRowSchema rowSchema = taskType.getHRowSchema(hbaseCondition);
			// Retention limits are checked against the first table's HBase config only, and before
			// any searcher is built; an empty table list fails at get(0).
			TableConfig tabConfig = (TableConfig) searchCondition.getConfigMap().get(searchCondition.getTabmsgs().get(0));
			HbaseTableConfig hbaseTabConfig = rowSchema.getHTableType().getHbaseTableConfig(tabConfig);
			QueryWorker.validateRequest(searchCondition, hbaseTabConfig.getSavedDays(), hbaseTabConfig.getSavedBegindate());
			
			return new HbaseSearcher(hbaseCondition, replyWorker);
		}
	
	},
	SOLR {
		@Override
		public ISearcher<QueryResult<DataRecord>> buildSearcher(Call call, SearchCondition searchCondition, ItemRange itemRange, ReplyWorker replyWorker) throws Exception {
			// The retention check uses the first table's Solr config and runs before the Solr
			// condition is assembled.
			TableConfig tabConfig = (TableConfig) searchCondition.getConfigMap().get(searchCondition.getTabmsgs().get(0));
			SolrTableConfig solrTabConfig = tabConfig.getSolrTabConfig();
			QueryWorker.validateRequest(searchCondition, solrTabConfig.getSavedDays(), solrTabConfig.getSavedBegindate());
			SolrCondition solrCondition = new SolrCondition();
			solrCondition.setSearchCondition(searchCondition);
			solrCondition.setParam(call.getParam());
			solrCondition.setReqCmdData(call.getReqCmdData());
			solrCondition.setItemRange(itemRange);
			
			List<TabQueryGroup> tabQueryGroups = new ArrayList<>();
			TabQueryGroup tabQueryGroup = new TabQueryGroup();
			// One group holds every table that has a Solr filter query, but its domain and query
			// come from the first key only. When getQuerySchema built the map, that key is the
			// earliest table in the original order that produced a Solr query.
			tabQueryGroup.setTabGroupMsg(new ArrayList<>(searchCondition.getSolrFilterMap().keySet()));
			CtlMsg ctlMsg = tabQueryGroup.getTabGroupMsg().get(0);
			BizDomain domain = DomainHelper.getDomainByTable(ctlMsg.tableCode, 1);
			tabQueryGroup.setTabDomain(domain);
			// Unlike HBASE, the group query is that table's Solr query rather than the attached
			// condition.
			tabQueryGroup.setTabGroupQuery(((SolrFilterQuery) searchCondition.getSolrFilterMap().get(ctlMsg)).getCondition());
			tabQueryGroup.setConfigGroup(tabConfig);
			tabQueryGroups.add(tabQueryGroup);
			solrCondition.setTabQueryGroups(tabQueryGroups);
			
			// SMS tasks switch the collection type to COL2; other task types keep whatever
			// SolrCondition starts with.
			if (TaskType.SMS == call.getParam().getTasktype()) {
				solrCondition.setCollectionType(SCollectionType.COL2);
			}
			
			return new SolrSearcher(solrCondition, replyWorker);
		}
	
	},
	IMPALA {
		@Override
		public ISearcher<QueryResult<DataRecord>> buildSearcher(Call call, SearchCondition searchCondition, ItemRange itemRange, ReplyWorker replyWorker) throws Exception {
			// Only the first table's Impala config is used for the retention check, and no table
			// grouping is done; the searcher gets the whole SearchCondition.
			TableConfig tabConfig = (TableConfig) searchCondition.getConfigMap().get(searchCondition.getTabmsgs().get(0));
			ImpalaTableConfig impalaTabConfig = tabConfig.getImpalaTabConfig();
			QueryWorker.validateRequest(searchCondition, impalaTabConfig.getSavedDays(), impalaTabConfig.getSavedBegindate());
			ImpalaCondition impalaCondition = new ImpalaCondition();
			impalaCondition.setSearchCondition(searchCondition);
			impalaCondition.setParam(call.getParam());
			impalaCondition.setReqCmdData(call.getReqCmdData());
			impalaCondition.setItemRange(itemRange);
			
			return new ImpalaSearcher(impalaCondition, replyWorker);
		}
	
	},
	SPARK {
		@Override
		public ISearcher<QueryResult<DataRecord>> buildSearcher(Call call, SearchCondition searchCondition, ItemRange itemRange, ReplyWorker replyWorker) throws Exception {
			// No retention check is made for Spark; the condition is passed through as it is.
			SparkCondition sparkCondition = new SparkCondition();
			sparkCondition.setSearchCondition(searchCondition);
			sparkCondition.setParam(call.getParam());
			sparkCondition.setReqCmdData(call.getReqCmdData());
			sparkCondition.setItemRange(itemRange);
			
			return new SparkSearcher(sparkCondition, replyWorker);
		}
	
	},
	TRANSPORT {
		@Override
		public ISearcher<QueryResult<DataRecord>> buildSearcher(Call call, SearchCondition searchCondition, ItemRange itemRange, ReplyWorker replyWorker) throws Exception {
			// Returns no searcher; getQuerySchema never selects this constant.
			return null;
		}
	};
	
	/**
	 * Used to log at debug level each index or Solr query that is built, prefixed with the query
	 * id.
	 */
	private static Log log = LogFactory.getLog(QuerySchema.class);
	
	/**
	 * Each constant turns one routed search into a searcher for its backend; the item range and
	 * reply worker are handed on unchanged.
	 */
	protected abstract ISearcher<QueryResult<DataRecord>> buildSearcher(Call call, SearchCondition searchCondition, ItemRange itemRange, ReplyWorker replyWorker) throws Exception;

	/**
	 * Returns null when no backend applies. On the condition-get path it changes the
	 * SearchCondition: it replaces the table list and sets one query map.
	 */
	protected static QuerySchema getQuerySchema(Call call, SearchCondition searchCondition) throws Exception {
		boolean isConditionGet = Command.conditionGet(call.getCommand());
		// When the command is not a condition get, the maps already on the condition decide the
		// result, in the order HBase filter or index, Solr, Impala, Spark, and the table list is
		// left as it is.
		if (!isConditionGet) {
			if (searchCondition.getHbaseFilterMap() != null || searchCondition.getHbaseIndexMap() != null) {
				return HBASE;
			} else if (searchCondition.getSolrFilterMap() != null) {
				return SOLR;
			} else if (searchCondition.getImpalaFilterMap() != null) {
				return IMPALA;
			} else if (searchCondition.getSparkFilterMap() != null) {
				return SPARK;
			} else {
				return null;
			}
		}
		String queryid = call.getParam().getQueryid();
		/**
		 * step1: hbase filter
		 */
		List<CtlMsg> tabMsgs = searchCondition.getTabmsgs();
		// The HBase filter step runs only when users or cells are given or the attached condition
		// is empty. getCondition() is dereferenced here only when both users and cells are null.
		if (searchCondition.getUsers() != null || searchCondition.getCells() != null || searchCondition.getCondition().isEmpty()) {
			Map<CtlMsg, HbaseFilterQuery> hbaseFilterMap = null;
			for (CtlMsg ctlMsg : tabMsgs) {
				TableConfig tabConfig = (TableConfig) searchCondition.getConfigMap().get(ctlMsg);
				// Tables with no config or with HBase disabled are skipped. Every other table gets
				// a filter query with no further test, so this step wins as soon as one such table
				// exists.
				if (tabConfig == null || !tabConfig.getHbaseEnable()) {
					continue;
				}
				HbaseFilterQuery filterQuery = HbaseFilterQuery.createTableFilterQuery(ctlMsg, searchCondition.getCondition());
				if (hbaseFilterMap == null) {
					hbaseFilterMap = new LinkedHashMap<>();
				}
				hbaseFilterMap.put(ctlMsg, filterQuery);
			}
			if (hbaseFilterMap != null) {
				// The table list shrinks to the kept tables in their original order, because the
				// map is a LinkedHashMap. For example, [A, B, C] with B's HBase disabled becomes
				// [A, C].
				searchCondition.setTabmsgs(new ArrayList<>(hbaseFilterMap.keySet()));
				searchCondition.setHbaseFilterMap(hbaseFilterMap);
				return HBASE;
			}
		}
		/**
		 * step2: hbase index
		 */
		Map<CtlMsg, HbaseIndexQuery> indexQueryMap = null;
		for (CtlMsg ctlMsg : tabMsgs) {
			TableConfig tabConfig = (TableConfig) searchCondition.getConfigMap().get(ctlMsg);
			if (tabConfig == null || !tabConfig.getHbaseEnable()) {
				continue;
			}
			HbaseIndexQuery indexQuery = HbaseChainIndexManager.buildIndexCondition(ctlMsg, searchCondition.getCondition());
			if (indexQuery != null) {
				if (indexQueryMap == null) {
					indexQueryMap = new LinkedHashMap<>();
				}
				indexQueryMap.put(ctlMsg, indexQuery);
				log.debug(queryid + "------>" + indexQuery);
			}
		}
		if (indexQueryMap != null) {
			searchCondition.setTabmsgs(new ArrayList<>(indexQueryMap.keySet()));
			searchCondition.setHbaseIndexMap(indexQueryMap);
			return HBASE;
		}
		/**
		 * step3: solr filter/index
		 */
		Map<CtlMsg, SolrFilterQuery> solrFilterMap = null;
		for (CtlMsg ctlMsg : tabMsgs) {
			TableConfig tabConfig = (TableConfig) searchCondition.getConfigMap().get(ctlMsg);
			if (tabConfig == null || !tabConfig.getSolrEnable()) {
				continue;
			}
			SolrFilterQuery filterQuery = SolrCategoryManager.buildIndexCondition(ctlMsg, searchCondition.getCondition());
			if (filterQuery != null) {
				if (solrFilterMap == null) {
					solrFilterMap = new LinkedHashMap<>();
				}
				solrFilterMap.put(ctlMsg, filterQuery);
				log.debug(queryid + "------>" + filterQuery);
			}
		}
		if (solrFilterMap != null) {
			searchCondition.setTabmsgs(new ArrayList<>(solrFilterMap.keySet()));
			searchCondition.setSolrFilterMap(solrFilterMap);
			return SOLR;
		}
		/**
		 * step4: normal query
		 */
		Map<CtlMsg, ImpalaFilterQuery> impalaFilterMap = null;
		for (CtlMsg ctlMsg : tabMsgs) {
			TableConfig tabConfig = (TableConfig) searchCondition.getConfigMap().get(ctlMsg);
			if (tabConfig == null || !tabConfig.getImpalaEnable()) {
				continue;
			}
			ImpalaFilterQuery filterQuery = ImpalaFilterQuery.createTableFilterQuery(ctlMsg, searchCondition.getCondition());
			if (impalaFilterMap == null) {
				impalaFilterMap = new HashMap<>();
			}
			impalaFilterMap.put(ctlMsg, filterQuery);
		}
		if (impalaFilterMap != null) {
			searchCondition.setTabmsgs(new ArrayList<>(impalaFilterMap.keySet()));
			searchCondition.setImpalaFilterMap(impalaFilterMap);
			return IMPALA;
		}
		
		// Spark is the last resort and follows the Impala pattern, including the HashMap order.
		Map<CtlMsg, SparkFilterQuery> sparkFilterMap = null;
		for (CtlMsg ctlMsg : tabMsgs) {
			TableConfig tabConfig = (TableConfig) searchCondition.getConfigMap().get(ctlMsg);
			if (tabConfig == null || !tabConfig.getSparkEnable()) {
				continue;
			}
			SparkFilterQuery filterQuery = SparkFilterQuery.createTableFilterQuery(ctlMsg, searchCondition.getCondition());
			if (sparkFilterMap == null) {
				sparkFilterMap = new HashMap<>();
			}
			sparkFilterMap.put(ctlMsg, filterQuery);
		}
		if (sparkFilterMap != null) {
			searchCondition.setTabmsgs(new ArrayList<>(sparkFilterMap.keySet()));
			searchCondition.setSparkFilterMap(sparkFilterMap);
			return SPARK;
		}

		// Reached when no table qualified for any backend; the condition is left unchanged.
		return null;

	}

}
