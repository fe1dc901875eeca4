/*
 * Searches each requested table one calendar day at a time, spreading segment scans over a
 * SplitTaskCoordinator and pausing once the accumulated record count reaches the limit. Progress
 * lives in the session's SegmentFixedCursor: table index, period index, a segment pointer,
 * leftover task pointers and cursors, and the cached segment list. A later call for the same
 * search position reads that cursor, resubmits the leftover tasks of the period where it stopped,
 * then carries on with fresh segments. It returns null if the session closes, and marks the cursor
 * completed after the last table.
 */
package com.obnera.bdp.query.hbase.segment;

import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.common.util.CalendarUtil;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.hbase.HRegionSplitCursor;
import com.obnera.bdp.query.hbase.HRowSchema;
import com.obnera.bdp.query.hbase.HTablePool;
import com.obnera.bdp.query.hbase.HbaseQueryShard;
import com.obnera.bdp.query.hbase.HbaseSearchProcessor;
import com.obnera.bdp.query.hbase.HbaseShardSearchTask;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.split.SplitCursor;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitPointer.SimpleSplitPointer;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import java.util.List;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.log4j.Logger;

public class SegmentFixedSearchProcessor extends HbaseSearchProcessor {
	
	private static final Logger log = Logger.getLogger(SegmentFixedSearchProcessor.class);	

	public SegmentFixedSearchProcessor(HRowSchema rowSchema,
			RecordHandler recordHandler, HTablePool htablePool) {
		super(rowSchema, recordHandler, htablePool);
	}

	@Override
	public ResultProgress process(int searchPosition) throws Exception {
		QuerySession session = recordHandler.session;
		String queryId = session.getQueryid();
		
		// A first call has no cursor, so a new one with all indexes at 0 and no pointers is stored
		// in the session.
		SegmentFixedCursor offset = (SegmentFixedCursor) session.getOffset(searchPosition);
		if(offset == null) {
			offset = new SegmentFixedCursor();
			session.setOffset(searchPosition, offset);
		}
		
		SearchCondition searchCondition = hbaseCondition.getSearchCondition();
		int queryThreads = hbaseCondition.getParallel() > 0 ? hbaseCondition.getParallel() : 10;
		
		long startTime = searchCondition.getStarttime().getTime();
		long endTime = searchCondition.getEndtime().getTime();
		// Periods are aligned to the start of the first day, so the first and last periods are
		// clipped to the query range.
		long startDaytime = CalendarUtil.getDayStart(startTime);
		
		ResultProgress queryProgress = new ResultProgress(queryId);
		int biztabIndex = offset.getBiztabIndex();
		for (int n = biztabIndex; n < searchCondition.getTabmsgs().size(); n++) {
			
			if(QuerySession.isClosed(session)) return null;
			
			CtlMsg tabMsg = (CtlMsg) searchCondition.getTabmsgs().get(n);
			String tabCode = tabMsg.tableCode;
			BizTable bizTab = BizTable.getTableByCode(tabCode);
			
			// Baseline, so tabGetCount counts only this table's records.
			int beforeAccumulateCount = queryProgress.getAccumulateCount();
			
			// periodEndTime restarts at 0 for each table, so its day loop runs until the end time
			// is reached again.
			long periodStartTime = 0, periodEndTime = 0L;
			// Only the table where the last call stopped resumes at the saved day; later tables
			// start at day 0.
			int periodIndex = n > biztabIndex ? 0 : offset.getPeriodIndex();
			for (int i = periodIndex; periodEndTime < endTime; i++) {
				if(QuerySession.isClosed(session)) return null;
				// Example: start 10:00 on day D and end 15:00 on D+1 give period 0 as 10:00 D to
				// 00:00 D+1 and period 1 as 00:00 D+1 to 15:00 D+1; period 1 ends at endTime,
				// which stops the loop.
				periodStartTime = startDaytime + i * 86400000L;
				if (periodStartTime < startTime) {
					periodStartTime = startTime;
				}
				periodEndTime = startDaytime + (i + 1) * 86400000L;
				if (periodEndTime > endTime) {
					periodEndTime = endTime;
				}
				TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);
				log.debug(queryId + "------>" + timeScope.getLowerDay());
				
				List<SplitPointer> pointerArr = offset.getPointerArr();
				// The cursor's segment list is reused only when it was saved for this table;
				// otherwise the list is fetched for the period's lower day.
				List<Pair<Integer, Integer>> segmentArr = tabCode.equals(offset.getSegmentTable()) ? offset.getSegmentArr() : null;
				if(segmentArr == null) {
					segmentArr = VersionSwitcher.getSegmentList(rowSchema, timeScope.getLowerDay(), bizTab);
					log.debug(queryId + "------>" + tabCode + " segment size:" + segmentArr.size());
				}					
				List<SplitCursor> cursorArr = offset.getCursorArr();
				// Each period gets its own coordinator, which is awaited at the end of the period
				// before the next day starts.
				SplitTaskCoordinator taskCoordinator = new SplitTaskCoordinator(queryId, queryThreads);
				// True only for the table and day where the last call stopped; the saved pointers
				// are resubmitted first, each with its saved cursor.
				if (n <= biztabIndex && i <= periodIndex && pointerArr != null) {
					for (int a = 0; a < pointerArr.size(); a++) {		
						SimpleSplitPointer splitPointer = (SimpleSplitPointer) pointerArr.get(a);
						Pair<Integer, Integer> seg = segmentArr.get(splitPointer.index);
						HRegionSplitCursor splitCursor = (HRegionSplitCursor) cursorArr.get(a);
						HbaseShardSearchTask task = new HbaseShardSearchTask(splitPointer, this, taskCoordinator, queryProgress,
								new HbaseQueryShard(rowSchema.getHTableType(), bizTab, seg), timeScope, splitCursor);
						// When putTask returns null, the code waits for the coordinator's running
						// tasks and then checks the limit.
						if (taskCoordinator.putTask(task) == null) {
							taskCoordinator.waitComplete();
							if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
								int  tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
								log.info(queryId + "------>" + tabCode + " \u8868\u67e5\u8be2\u6570\u636e\u6761\u6570:" + tabGetCount);
								log.info(queryId + "------>\u6bb5\u67e5\u8be2\u8fd4\u56de\u6570\u636e\u6761\u6570:" + queryProgress.getAccumulateCount());
								List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
								List<SplitCursor> startkeyArrNew = taskCoordinator.getSplitCursorArr();
								// Saved pointers from position a on are appended with their
								// cursors to the coordinator's lists, so the next call resubmits
								// them as well.
								for (; a < pointerArr.size(); a++) {
									splitPointer = (SimpleSplitPointer) pointerArr.get(a);
									splitCursor = (HRegionSplitCursor) cursorArr.get(a);
									pointerArrNew.add(splitPointer);
									startkeyArrNew.add(splitCursor);
									log.debug(queryId + " add offset:" +  splitPointer);
								}								
								offset.setBiztabIndex(n);
								offset.setPeriodIndex(i);					
								// The segment pointer is kept unchanged, so fresh segments resume
								// where the previous call left them.
								offset.setPointer(offset.getPointer());
								offset.setPointerArr(pointerArrNew);
								offset.setCursorArr(startkeyArrNew);
								offset.setSegmentTable(tabCode);
								offset.setSegmentArr(segmentArr);
								return queryProgress;
							}
						}
					}
				}
				SimpleSplitPointer splitPointer = (SimpleSplitPointer) offset.getPointer();
				// the saved segment position only applies to the period where the last query stopped
				int j = n <= biztabIndex && i <= periodIndex && splitPointer != null ? splitPointer.index : 0;				
				// A saved pointer of -1 fails j >= 0, so a period whose segments were all
				// dispatched skips straight to waiting on its resubmitted tasks.
				for (int length = segmentArr.size(); j >= 0 && j < length; j++) {
					if(QuerySession.isClosed(session)) return null;
					Pair<Integer, Integer> seg = segmentArr.get(j);
					HbaseShardSearchTask task = new HbaseShardSearchTask(
							new SimpleSplitPointer(j), this, taskCoordinator, queryProgress, new HbaseQueryShard(
									rowSchema.getHTableType(), bizTab, seg), timeScope, null);
					if (taskCoordinator.putTask(task) == null) {
						taskCoordinator.waitComplete();
						if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
							int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
							log.info(queryId + "------>" + tabCode + " \u8868\u67e5\u8be2\u6570\u636e\u6761\u6570:" + tabGetCount);
							log.info(queryId + "------>\u6bb5\u67e5\u8be2\u8fd4\u56de\u6570\u636e\u6761\u6570:" + queryProgress.getAccumulateCount());
							offset.setBiztabIndex(n);
							offset.setPeriodIndex(i);
							// Storing j makes the next call start its fresh segments at this same
							// index.
							offset.setPointer(new SimpleSplitPointer(j));
							offset.setPointerArr(taskCoordinator.getSplitPointerArr());
							offset.setCursorArr(taskCoordinator.getSplitCursorArr());
							offset.setSegmentTable(tabCode);
							offset.setSegmentArr(segmentArr);
							return queryProgress;
						}
					}
				}
				// All segments of the period have been dispatched; waiting here lets the limit
				// check see every finished task.
				taskCoordinator.waitComplete();
				if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
					int  tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
					log.info(queryId + "------>" + tabCode + " \u8868\u67e5\u8be2\u6570\u636e\u6761\u6570:" + tabGetCount);
					log.info(queryId + "------>\u6bb5\u67e5\u8be2\u8fd4\u56de\u6570\u636e\u6761\u6570:" + queryProgress.getAccumulateCount());
					offset.setBiztabIndex(n);
					offset.setPeriodIndex(i);
					// -1 marks that every segment of this period was dispatched, so the next call
					// only resubmits the saved pointers before moving on to the next day.
					offset.setPointer(new SimpleSplitPointer(-1));
					offset.setPointerArr(taskCoordinator.getSplitPointerArr());
					offset.setCursorArr(taskCoordinator.getSplitCursorArr());
					offset.setSegmentTable(tabCode);
					offset.setSegmentArr(segmentArr);
					return queryProgress;
				}
			}
			
			int  tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
			log.info(queryId + "------>" + tabCode + " \u8868\u67e5\u8be2\u6570\u636e\u6761\u6570:" + tabGetCount);
		}
		
		// Reached only after all tables and periods finish below the limit.
		offset.setCompleted(true);
		return queryProgress;
	}

}
