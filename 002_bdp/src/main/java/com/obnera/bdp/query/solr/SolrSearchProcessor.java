/*
 * Runs one page of a Solr query against a collection and turns each hit into a DataRecord, which
 * it feeds to the shared RecordHandler. Rows are rebuilt in one of two ways. If the condition
 * names a rowkey field, full rows are fetched from HBase, one batch per HtableMsg key. Otherwise
 * the records are built straight from the Solr documents. The QueryResultState it returns tells
 * the caller how many documents were consumed and whether the handler asked it to stop. Subclasses
 * choose how pages are scheduled through process.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.common.condition.SolrAssistant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.hbase.HTablePool;
import com.obnera.bdp.query.hbase.HbaseRecordGenerator;
import com.obnera.bdp.query.hbase.XdataRowSchema;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResultState;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.search.HtableMsg;
import com.obnera.bdp.query.search.ISearchProcessor;
import com.obnera.bdp.query.search.RecordAllow;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.split.SplitPointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.Base64;

/**
 * Holds the handler, condition and pool used by every search call; solrCondition is the handler's
 * condition wrapper cast to SolrCondition.
 */
public abstract class SolrSearchProcessor implements ISearchProcessor {
	private static final Logger log = Logger.getLogger(SolrSearchProcessor.class);
	protected final RecordHandler recordHandler;
	protected final SolrCondition solrCondition;
    protected final SCollectionPool scollectionPool;
    
    public SolrSearchProcessor(RecordHandler recordHandler, SCollectionPool scollectionPool) {
        this.recordHandler = recordHandler;
        // This cast requires the handler to have been built with a SolrCondition, or construction
        // fails with ClassCastException.
        this.solrCondition = (SolrCondition) recordHandler.conditionWrapper;
        this.scollectionPool = scollectionPool;
    }
    
    public abstract ResultProgress process(int searchPosition) throws Exception;
    
    /**
     * Returns a docSize of 0 when the page is empty. It returns -1 with the offset of the stopping
     * document when the handler refuses a record. Otherwise both fields equal the number of
     * documents processed, which callers compare against regionLimit to detect a further page.
     */
    public QueryResultState search(SCollection scollection, TabQueryGroup tabGroup,
    		ResultProgress queryProgress, SplitPointer splitPointer, TimeScope timeScope,
    		String ql, int regionStart, int regionLimit) throws Exception {
    	String queryId = recordHandler.session.getQueryid();
    	
		List<CtlMsg> tabGroupMsg = tabGroup.getTabGroupMsg();
		// When no collection is given, it is resolved from the first table code of the group and
		// the start of the time scope.
		if (scollection == null) {
	    	String scollectionName = solrCondition.getCollectionType().getCollection(
	    			tabGroupMsg.get(0).tableCode, timeScope.getScope().getFirst());
	    	scollection = scollectionPool.getSCollection(scollectionName);
		}	
    	
    	SolrQuery query = new SolrQuery();
    	query.setQuery(ql);
    	// Lets Solr return partial results when some shards fail, rather than failing the whole
    	// page.
    	query.setParam("shards.tolerant", true);
    	query.setStart(regionStart);
    	query.setRows(regionLimit);
    	// Results come newest first by end time, so regionStart/regionLimit page through a stable
    	// descending order.
    	query.setSort(SolrAssistant.SolrSysField.endtime_l.name(), SolrQuery.ORDER.desc);
    	QueryResponse response = scollection.query(query);
    	SolrDocumentList docs = response.getResults();
    	log.debug(queryId + "文档总数：" + docs.getNumFound() + " 查询时间：" + response.getQTime() +
    			" 返回文档个数：" + docs.size());
    	
    	if (docs.isEmpty()) {
    		return new QueryResultState(0, 0);
    	}
    	int docOffset = 0;
		// With a rowkey field the Solr hit only locates the row, and the record content comes from
		// HBase.
		if (solrCondition.getRowkeyField() != null) {
			HTablePool htablePool = HTablePool.getInstance();
			try {
				{
					// The TreeMap needs comparable HtableMsg keys. Documents sharing a key are
					// fetched in one batched get, in key order rather than Solr order.
					Map<HtableMsg, List<Get>> htableGroups = new TreeMap<HtableMsg, List<Get>>();
					for (SolrDocument doc : docs) {
		    			long docTimestamp = Long.parseLong((String) doc.getFieldValue(
		    					SolrAssistant.SolrSysField.endtime_l.name()));
		    			String tabCode = ((String) doc.getFieldValue(
		    					SolrAssistant.SolrSysField.syscomplex_s.name())).split("_")[1];
	
		    			HtableMsg curHtableMsg = new HtableMsg(docTimestamp, tabCode);
		    			List<Get> gets = htableGroups.get(curHtableMsg);
		    			if (gets == null) {
		    				gets = new ArrayList<Get>();
		    				htableGroups.put(curHtableMsg, gets);
		    			}
		    			String rowDecodedStr = (String) doc.getFieldValue(solrCondition.getRowkeyField());
		    			// The rowkey is stored Base64-encoded in Solr and is decoded back to raw
		    			// HBase row bytes.
		    			byte[] rowByte = Base64.base64ToByteArray(rowDecodedStr);
		    			gets.add(new Get(rowByte));
					}
					for (Map.Entry<HtableMsg, List<Get>> entry : htableGroups.entrySet()) {
						HtableMsg htableMsg = entry.getKey();
						List<Get> gets = entry.getValue();
						String htableName = VersionSwitcher.getDataHtableName(htableMsg.getDatetime(),
								 htableMsg.getBiztabCode(), HTableType.IDENTITY);
						HTableInterface htable = htablePool.getHTable(htableName);
						HbaseRecordGenerator recordGenerator = new HbaseRecordGenerator(
		    					XdataRowSchema.getInstance(), htableMsg.getFormatDay());
						// A batched get yields one Result per Get, so docOffset still advances
						// once per document.
						Result[] results = htable.get(gets);
						for (Result result : results) {
							DataRecord record = recordGenerator.createRecord(result,
			    					htableMsg.getBiztabCode(), queryProgress);
			    			// Rows that cannot be turned into records are counted as exceptions
			    			// but still consume an offset slot.
			    			if (record == null) {
			    				queryProgress.getExceptionCount().incrementAndGet();
			    				docOffset++;
			    				continue;
			    			}
			    			
			    			RecordAllow recordAllow = recordHandler.nextRecord(record, 
			    					queryProgress, splitPointer);
			    			if (!recordAllow.getNextAllow()) {
			    				// Stops at once; docOffset is how many documents were consumed
			    				// before the refused one, so a resumed search can skip them.
			    				return new QueryResultState(-1, docOffset);
			    			}
			    			docOffset++;
						}
					}
				}
			} finally {
				// Runs even on the early return above.
				htablePool.close();
			}
    	} else {
	    	SolrRecordGenerator recordGenerator = new SolrRecordGenerator();
	    	for (SolrDocument doc : docs) {
    			String tabCode = ((String) doc.getFieldValue(
    					SolrAssistant.SolrSysField.syscomplex_s.name())).split("_")[1];
    			DataRecord record = recordGenerator.createRecord(doc, tabCode, queryProgress);
    			if (record == null) {
    				queryProgress.getExceptionCount().incrementAndGet();
    				docOffset++;
    				continue;
    			}
    			
    			RecordAllow recordAllow = recordHandler.nextRecord(record, queryProgress, splitPointer);
    			if (!recordAllow.getNextAllow()) {
    				return new QueryResultState(-1, docOffset);
    			}
    			docOffset++;
	    	}
    	}
    	// Reached only when every document was consumed; both values equal the page size.
    	return new QueryResultState(docOffset, docOffset);
    }
}
