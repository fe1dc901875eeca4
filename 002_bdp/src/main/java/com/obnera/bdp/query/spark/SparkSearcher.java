/*
 * Runs one step of a Spark search for a session and search position. It builds a RecordHandler,
 * lets SparkSearchProcessor collect rows, and returns them. When a ReplyWorker is present and rows
 * were found, they are sent as a MSG_GETDATA_REP reply and the list is cleared, so the returned
 * result then has no rows.
 */
package com.obnera.bdp.query.spark;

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
import com.obnera.bdp.query.search.RecordFilter;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.SearchConditionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SparkSearcher implements ISearcher<QueryResult<DataRecord>> {
	private static final Logger log = Logger.getLogger(SparkSearcher.class);
	
	private SparkCondition sparkCondition;
	private ReplyWorker replyWorker;
	
	public SparkSearcher(SparkCondition sparkCondition, ReplyWorker replyWorker) {
		this.sparkCondition = sparkCondition;
		this.replyWorker  = replyWorker;
	}

	@Override
	public QueryResult<DataRecord> perform(QuerySession session, int searchPosition) throws Exception {
		//根据条件构造查询条件
		SearchCondition searchCondition = sparkCondition.getSearchCondition();
		String queryId = session.getQueryid();
		
		List<CtlMsg> tabmsgs = searchCondition.getTabmsgs();
		if(tabmsgs == null){
			throw new HandleException("表范围未知");
		}

		//尚未确定是否拿到内存中的条件处理
		RecordFilter recordFilter = null;
		// No record filter is passed, so RecordHandler gets null for it.
		RecordHandler recordHandler = new RecordHandler(sparkCondition, replyWorker, recordFilter, session);
		
		SparkSearchProcessor searchProcessor = new SparkSearchProcessor(recordHandler);
		ResultProgress queryProgress = searchProcessor.process(searchPosition);
		// A closed session gives a null progress, returned as a null result.
		if(queryProgress == null) {
			return null;
		}
		
		// After the reply takes the rows, a new empty list is set, so the result built below
		// carries only rows that were not sent.
		if((replyWorker != null) && (!queryProgress.getRecordLst().isEmpty())) {
			Reply reply = new Reply(queryId, Command.MSG_GETDATA_REP);
			reply.setConditionWrapper(sparkCondition);
			reply.setRecordLst(queryProgress.getRecordLst());
			replyWorker.executeReply(reply);
			queryProgress.setRecordLst(new ArrayList<DataRecord>());
		}
		
		log.debug(queryId +"------>过滤错误数据条数："+queryProgress.getExceptionCount().getCount());
		// The processor always creates the offset for this position before returning a progress,
		// so this lookup finds it.
		if(session.getOffset(searchPosition).getCompleted()) {
			log.info(queryId +"------>返回最后数据条数："+queryProgress.getAccumulateCount());
		}
		QueryResult<DataRecord> result = new QueryResult<DataRecord>();
		result.setRows(queryProgress.getRecordLst());
		return result;
	}

	@Override
	public void terminate(QuerySession session, int searchPosition) throws Exception {

	}

	@Override
	public SearchConditionWrapper getConditionWrapper() {
		return this.sparkCondition;
	}
}
