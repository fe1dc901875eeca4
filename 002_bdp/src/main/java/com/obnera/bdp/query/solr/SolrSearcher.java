/*
 * Runs a Solr-backed query for one session position and returns the record rows it produced. It
 * builds an order-preserving record handler and drives a CollectionSplitSearchProcessor over the
 * shared collection pool. Any records already gathered are sent to the ReplyWorker right away. The
 * pool is closed in every case, whether the search returns, yields null or throws.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.reply.Reply;
import com.obnera.bdp.query.reply.ReplyWorker;
import com.obnera.bdp.query.search.ISearcher;
import com.obnera.bdp.query.search.OrderConcurrentRecordHandler;
import com.obnera.bdp.query.search.RecordFilter;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.SearchConditionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Binds one SolrCondition to one reply channel; replyWorker may be null, in which case records are
 * only returned in the result.
 */
public class SolrSearcher implements ISearcher<QueryResult<DataRecord>> {
	private static final Logger log = Logger.getLogger(SolrSearcher.class);
	private SolrCondition solrCondition;
    private ReplyWorker replyWorker;
    
    public SolrSearcher(SolrCondition solrCondition, ReplyWorker replyWorker) {
    	this.solrCondition = solrCondition;
        this.replyWorker = replyWorker;
    }
    
	/**
	 * Throws HandleException when the condition has no table messages, since collections are
	 * chosen from those tables.
	 */
	@Override
	public QueryResult<DataRecord> perform(QuerySession session, int searchPosition) throws Exception {
		SearchCondition searchCondition = solrCondition.getSearchCondition();
        
        String queryId = session.getQueryid();
        List<CtlMsg> tabmsgs = searchCondition.getTabmsgs();
        if (tabmsgs == null) {
            throw new HandleException("表范围未知");
        }
        
        SCollectionPool scollectionPool = SCollectionPool.getInstance();
        try {
        	// No filter is applied; the handler is passed a null RecordFilter.
        	RecordFilter recordFilter = null;

        	RecordHandler recordHandler = new OrderConcurrentRecordHandler(
        			solrCondition, replyWorker, recordFilter, session);
        	SolrSearchProcessor searchProcessor = null;
			searchProcessor = new CollectionSplitSearchProcessor(recordHandler, scollectionPool);

        	// searchPosition selects the session offset that the processor resumes from and
        	// updates.
        	ResultProgress queryProgress = searchProcessor.process(searchPosition);
        	// A closed session gives a null progress, returned as a null result.
        	if(queryProgress == null) {
        		return null;
        	}
        	
        	// 首次结果帧立即返回，不等到全部查询完毕，也减少queryResult的内存占用
            if(replyWorker != null && !queryProgress.getRecordLst().isEmpty()) { 
            	Reply reply = new Reply(queryId, Command.MSG_GETDATA_REP);
                reply.setConditionWrapper(solrCondition);
                reply.setRecordLst(queryProgress.getRecordLst());
                replyWorker.executeReply(reply);
                // Swapping in an empty list means the rows already sent are not returned again in
                // the result below.
                queryProgress.setRecordLst(new ArrayList<DataRecord>());	
            }
            
            log.debug(new StringBuilder(String.valueOf(queryId)).append("------>过滤错误数据条数：").
                    append(queryProgress.getExceptionCount().getCount()).toString());
            
            // The final-count log is written only once the offset for this position reports
            // completion.
            if(session.getOffset(searchPosition).getCompleted()) {
                log.info(new StringBuilder(String.valueOf(queryId)).append("------>返回最后数据条数：").
                        append(queryProgress.getAccumulateCount()).toString());
            }
            
            QueryResult<DataRecord> result = new QueryResult<DataRecord>();
            result.setRows(queryProgress.getRecordLst());
            return result;
        } finally {
        	// The pool is closed even when process throws or a null progress is returned.
        	scollectionPool.close();
        }
		
	}

	/**
	 * No-op; this searcher keeps no running work to cancel.
	 */
	@Override
	public void terminate(QuerySession session, int searchPosition) throws Exception {
	}
	
	public SearchConditionWrapper getConditionWrapper() {
		return solrCondition;
	}

}
