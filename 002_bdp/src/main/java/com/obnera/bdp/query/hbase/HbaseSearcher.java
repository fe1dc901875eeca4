/*
 * Runs one HBase query step for a session. It takes the row schema and record filter from the task
 * type, picks a record handler and search processor from the conditions present, runs process at
 * the given search position, and hands collected records to the reply worker. User conditions lead
 * to identity processors, cells to the cell processor, an HBase index map to the index processor,
 * and anything else to segment processors. Tab query groups, where present, select the ordered
 * concurrent handler. The shared table pool is closed in finally whether the step succeeds or
 * throws.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.hbase.cell.CellSearchProcessor;
import com.obnera.bdp.query.hbase.identity.IdentitySearchProcessor;
import com.obnera.bdp.query.hbase.identity.IdentitySimpleSearchProcessor;
import com.obnera.bdp.query.hbase.index.IndexSearchProcessor;
import com.obnera.bdp.query.hbase.segment.SegmentFixedSearchProcessor;
import com.obnera.bdp.query.hbase.segment.SegmentSearchProcessor;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.reply.Reply;
import com.obnera.bdp.query.reply.ReplyWorker;
import com.obnera.bdp.query.search.ConcurrentRecordHandler;
import com.obnera.bdp.query.search.ISearcher;
import com.obnera.bdp.query.search.OrderConcurrentRecordHandler;
import com.obnera.bdp.query.search.RecordFilter;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.SearchConditionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class HbaseSearcher implements ISearcher<QueryResult<DataRecord>>{
	private static final Logger log = Logger.getLogger(HbaseSearcher.class);
	private HbaseCondition hbaseCondition;
	private ReplyWorker replyWorker;

	public HbaseSearcher(HbaseCondition hbaseCondition, ReplyWorker replyWorker){
		this.hbaseCondition = hbaseCondition;
		this.replyWorker = replyWorker;
	}
	
	@Override
	public QueryResult<DataRecord> perform(QuerySession session, int searchPosition)
			throws Exception {
		SearchCondition searchCondition = hbaseCondition.getSearchCondition();
		String queryId = session.getQueryid();
		TaskType taskType = hbaseCondition.getParam().getTasktype();
		List<CtlMsg> tabmsgs = searchCondition.getTabmsgs();
		// A missing or empty table list is rejected before any HBase work starts.
		if(tabmsgs == null || tabmsgs.isEmpty()){
			throw new HandleException("表范围未知");
		}

		HTablePool htablePool = HTablePool.getInstance();
		try{
			HRowSchema rowSchema = taskType.getHRowSchema(hbaseCondition);
			RecordFilter recordFilter = taskType.getRecordFilter(hbaseCondition, rowSchema, session);
			HbaseSearchProcessor searchProcessor = null;
			// Users with tab query groups need the ordered concurrent handler; users without
			// groups use the plain handler and the simple identity processor.
			if(searchCondition.getUsers() != null){
				if(hbaseCondition.getTabQueryGroups() != null){
					RecordHandler recordHandler = new OrderConcurrentRecordHandler(hbaseCondition, replyWorker, recordFilter, session);
					searchProcessor = new IdentitySearchProcessor(rowSchema, recordHandler, htablePool);
				}else{
					RecordHandler recordHandler = new RecordHandler(hbaseCondition, replyWorker, recordFilter, session);
					searchProcessor = new IdentitySimpleSearchProcessor(rowSchema, recordHandler, htablePool);
				}
			}else{
				RecordHandler recordHandler = null;
				// Cell conditions are checked before the index map, so a condition carrying both
				// takes the cell path.
				if(searchCondition.getCells() != null){
					recordHandler = new OrderConcurrentRecordHandler(hbaseCondition, replyWorker, recordFilter, session);
					searchProcessor = new CellSearchProcessor(rowSchema, recordHandler, htablePool);
				}else if(searchCondition.getHbaseIndexMap() != null){
					recordHandler = new ConcurrentRecordHandler(hbaseCondition, replyWorker, recordFilter, session);
					searchProcessor = new IndexSearchProcessor(rowSchema, recordHandler, htablePool);
				}else{
					// Segment searches use ordered handling and SegmentSearchProcessor with tab
					// query groups, otherwise concurrent handling and the fixed-segment processor.
					if(hbaseCondition.getTabQueryGroups() != null){
						recordHandler = new OrderConcurrentRecordHandler(hbaseCondition, replyWorker, recordFilter, session);
						searchProcessor = new SegmentSearchProcessor(rowSchema, recordHandler, htablePool);
					}else{
						recordHandler = new ConcurrentRecordHandler(hbaseCondition, replyWorker, recordFilter, session);
						searchProcessor = new SegmentFixedSearchProcessor(rowSchema, recordHandler, htablePool);
					}
				}
			}
			
			ResultProgress queryProgress = searchProcessor.process(searchPosition);
			// A null progress is passed straight back as a null result, skipping reply and
			// logging.
			if(queryProgress == null){
				return null;
			}
			// Collected records are pushed as a data reply and the progress list is swapped for an
			// empty one, so the returned QueryResult then has no rows. Without a reply worker, the
			// rows are returned directly.
			if(replyWorker != null && !queryProgress.getRecordLst().isEmpty()){
				Reply reply = new Reply(queryId, Command.MSG_GETDATA_REP);
				reply.setConditionWrapper(hbaseCondition);
				reply.setRecordLst(queryProgress.getRecordLst());
				replyWorker.executeReply(reply);
				queryProgress.setRecordLst(new ArrayList<DataRecord>());
			}
			log.debug(queryId +"------>过滤错误数据条数：" + queryProgress.getExceptionCount().getCount());
			// The final count is logged only once the session offset for this position is marked
			// completed.
			if(session.getOffset(searchPosition).getCompleted()){
				log.info(queryId +"------>返回最后数据条数：" + queryProgress.getAccumulateCount());
			}
			QueryResult<DataRecord> result = new QueryResult<DataRecord>();
			result.setRows(queryProgress.getRecordLst());
			return result;
		}finally{
			htablePool.close();
		}
	}

	/**
	 * Nothing is stopped here; the step ends when process returns.
	 */
	@Override
	public void terminate(QuerySession session, int searchPosition)
			throws Exception {
	}

	@Override
	public SearchConditionWrapper getConditionWrapper() {
		return hbaseCondition;
	}

}
