/*
 * Runs an Impala search for one position of a query session and returns its records. It builds an
 * ordered concurrent record handler over the condition, with no record filter, and a table-split
 * processor fills a progress object. The collected records are then either sent to the reply
 * worker or returned in the result. It logs the count of filtered error rows and, once the offset
 * is complete, the total count.
 */
package com.obnera.bdp.query.impala;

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

public class ImpalaSearcher implements ISearcher<QueryResult<DataRecord>>{
	private static final Logger log = Logger.getLogger(ImpalaSearcher.class);
	
	private ImpalaCondition impalaCondition;
    private ReplyWorker replyWorker;
	
	public ImpalaSearcher(ImpalaCondition impalaCondition, ReplyWorker replyWorker) {
		this.impalaCondition = impalaCondition;
		this.replyWorker = replyWorker;
	}
		
	@Override
	public QueryResult<DataRecord> perform(QuerySession session, int searchPosition) throws Exception {
		SearchCondition searchCondition = impalaCondition.getSearchCondition();
		String queryId = session.getQueryid();
		List<CtlMsg> tabmsgs = searchCondition.getTabmsgs();
		// Without a table list there is nothing to search, so the query fails.
		if (tabmsgs == null) {
			throw new HandleException("表范围未知");
		}
		
		//数据过滤处理
		RecordFilter recordFilter = null;
				
		// record callback
		RecordHandler recordHandler = new OrderConcurrentRecordHandler(impalaCondition, this.replyWorker, recordFilter,session);
        
        ImpalaSearchProcessor searchProcessor = null;
		searchProcessor = new TableSplitSearchProcessor(recordHandler);

        ResultProgress queryProgress = searchProcessor.process(searchPosition);
		// A closed session gives a null progress, returned as a null result.
		if(queryProgress == null) {
			return null;
		}
		
		// Once records are sent, the list is replaced with an empty one, so the returned result
		// then carries no rows; records reach the caller directly only when there is no reply
		// worker.
		if(replyWorker != null && !queryProgress.getRecordLst().isEmpty()){
			Reply reply = new Reply(queryId, Command.MSG_GETDATA_REP);
			reply.setConditionWrapper(impalaCondition);
			reply.setRecordLst(queryProgress.getRecordLst());
			replyWorker.executeReply(reply);
			queryProgress.setRecordLst(new ArrayList<>()); // 清空，避免重复发送
		}
		
		log.debug(queryId + "------>过滤错误数据条数：" + queryProgress.getExceptionCount().getCount());
		// The accumulated total is logged only once this position's offset reports completion.
		if(session.getOffset(searchPosition).getCompleted()){
			log.info(queryId + "------>返回最后数据条数：" + queryProgress.getAccumulateCount());
		}
		
		QueryResult<DataRecord> result = new QueryResult<>();
		result.setRows(queryProgress.getRecordLst());
		return result;
	}

	/**
	 * Termination takes no action for this searcher.
	 */
	@Override
	public void terminate(QuerySession session, int searchPosition) throws Exception {		

	}

	@Override
	public SearchConditionWrapper getConditionWrapper() {
		return this.impalaCondition;
	}

}
