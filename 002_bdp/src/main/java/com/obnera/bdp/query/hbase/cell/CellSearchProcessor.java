/*
 * Runs one page of a cell search. For each query group, each time period and each cell in the
 * search condition, it submits a shard task to a SplitTaskCoordinator that runs up to the
 * configured number of threads, six by default. Progress lives in a CellCursor stored in the
 * session under the search position. A call first replays any pointer and cursor pairs left over
 * from the previous call, then continues from the saved group, period and cell pointer. When the
 * accumulated count reaches the limit, it stores the coordinator's leftover lists and a resume
 * pointer and returns. It returns null once the session is closed, and it marks the cursor
 * completed when every combination is exhausted below the limit.
 */
package com.obnera.bdp.query.hbase.cell;

import com.obnera.bdp.common.config.HbaseTableConfig;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.hbase.HRegionSplitCursor;
import com.obnera.bdp.query.hbase.HRowSchema;
import com.obnera.bdp.query.hbase.HTablePool;
import com.obnera.bdp.query.hbase.HbaseQueryShard;
import com.obnera.bdp.query.hbase.HbaseSearchProcessor;
import com.obnera.bdp.query.hbase.HbaseShardSearchTask;
import com.obnera.bdp.query.hbase.HbaseSplitPointer;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.split.SplitCursor;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.log4j.Logger;

public class CellSearchProcessor extends HbaseSearchProcessor {
	
	private static final Logger log = Logger.getLogger(CellSearchProcessor.class);
	
	public CellSearchProcessor(HRowSchema rowSchema, RecordHandler recordHandler, HTablePool htablePool) {
		super(rowSchema, recordHandler, htablePool);
	}
	
	@Override
	public ResultProgress process(int searchPosition) throws Exception {
		
		QuerySession session = recordHandler.session;
		String queryId = session.getQueryid();
		// The cursor is created on the first call and stored in the session, so the next call for
		// the same position resumes from it.
		CellCursor offset = (CellCursor)session.getOffset(searchPosition);
		if (offset == null) {
			offset = new CellCursor();
			session.setOffset(searchPosition,offset);
		} 
		SearchCondition searchCondition = hbaseCondition.getSearchCondition();
		List<TabQueryGroup> tabQueryGroups = hbaseCondition.getTabQueryGroups();
		int queryThreads = hbaseCondition.getParallel() > 0 ? hbaseCondition.getParallel() : 6;
		long startTime = searchCondition.getStarttime().getTime();
		long endTime = searchCondition.getEndtime().getTime();
		List<String> cellLst = searchCondition.getCells();
		ResultProgress queryProgress = new ResultProgress(queryId);
		// The HHmm text of each period's start time is passed to the shard as its granularity
		// string.
		SimpleDateFormat granularityDf = new SimpleDateFormat("HHmm");
		Random r=new Random();
		//查询指针
		List<SplitPointer> splitPointerArr = offset.getPointerArr();
		List<SplitCursor> cursorArr = offset.getCursorArr();
		SplitTaskCoordinator taskCoordinator = new SplitTaskCoordinator(queryId, queryThreads);
		HbaseSplitPointer splitPointer;
		HRegionSplitCursor splitCursor;
		// The pointer and cursor lists are index-aligned. Each saved pointer is resubmitted with
		// its own cursor, so that shard continues from where it stopped.
		if (splitPointerArr != null) {
			for (int pointerIndex = 0; pointerIndex < splitPointerArr.size(); pointerIndex++) {
				splitPointer = (HbaseSplitPointer)splitPointerArr.get(pointerIndex);
				splitCursor = (HRegionSplitCursor)cursorArr.get(pointerIndex);
				TabQueryGroup tabGroup = tabQueryGroups.get(splitPointer.groupIndex);
				HbaseTableConfig hbaseTabConfig = rowSchema.getHTableType().getHbaseTableConfig(tabGroup.getConfigGroup());
				/*---------------------- 时间判断  -----------------------------*/
				Pair<Long,Long> timePair = TimeScope.getControlledTimePeriod(
						ClusterConstant.CONTROL_POINT, startTime, endTime,
						splitPointer.periodIndex, hbaseTabConfig.getGranularity());
				// The period is clipped to the query bounds, but the granularity string uses the
				// unclipped start. For example, a query from 10:05 to 10:50 inside the period
				// 10:00–11:00 scans 10:05–10:50 with granularity "1000".
				long periodStartTime = timePair.getFirst() < startTime
						? startTime : timePair.getFirst();
				long periodEndTime = timePair.getSecond() > endTime
						? endTime : timePair.getSecond();
				TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);
				String granularity = granularityDf.format(timePair.getFirst());
				/*---------------------- 时间判断  -----------------------------*/
				
				String cell = (String) cellLst.get(splitPointer.shardIndex);
				HbaseQueryShard querySegment = new HbaseQueryShard(rowSchema.getHTableType(),
						tabGroup.getTabDomain(), null, cell, granularity);
				querySegment.setQueryGroup(tabGroup);
				HbaseShardSearchTask task = new HbaseShardSearchTask(splitPointer, this, taskCoordinator, queryProgress, 
						querySegment, timeScope, splitCursor);
				// When putTask returns null, the method waits for every running task to finish
				// before it checks the limit.
				if (taskCoordinator.putTask(task) == null) {
					taskCoordinator.waitComplete(); //等待所有线程执行完毕
					if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
						log.info(queryId + "------>hbase小区查询返回数据条数:" + queryProgress.getAccumulateCount());
						List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
						List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
						//保留剩余的分段指针和游标
						for (; pointerIndex < splitPointerArr.size(); pointerIndex++) {
							splitPointer = (HbaseSplitPointer)splitPointerArr.get(pointerIndex);
							splitCursor = (HRegionSplitCursor)cursorArr.get(pointerIndex);
							pointerArrNew.add(splitPointer);
							cursorArrNew.add(splitCursor);
							log.debug(queryId + " add offset:" + splitPointer);
						}
						offset.setPointer(offset.getPointer());
						offset.setPointerArr(pointerArrNew);
						offset.setCursorArr(cursorArrNew);
						return 	queryProgress;
					}
				}
			}
		}
		
		// The saved pointer gives the group, period and cell at which to resume. Null starts at
		// zero. A pointer of (-1,-1,-1) makes n start at -1, so this loop is skipped and only the
		// leftover lists are replayed.
		splitPointer = (HbaseSplitPointer)offset.getPointer();
		int groupIndex = splitPointer != null ? splitPointer.groupIndex : 0;
		
		for (int n = groupIndex; n >= 0 && n < tabQueryGroups.size(); n++) {
			if (QuerySession.isClosed(session)) {
				return null;
			}
			TabQueryGroup tabGroup = (TabQueryGroup) tabQueryGroups.get(n);
			if (tabGroup.getTabGroupMsg().isEmpty()) {
				// A group with an empty group message stops the whole search with an exception.
				throw new Exception("查询组错误");
			}
			HbaseTableConfig hbaseTabConfig = rowSchema.getHTableType().getHbaseTableConfig(tabGroup.getConfigGroup());
			
			// The count before this group is used to log how many records this group alone
			// contributed.
			int beforeAccumulateCount = queryProgress.getAccumulateCount();
			long periodStartTime = 0;
			long periodEndTime = 0;
			// Only the resumed group, which is the first n when n equals groupIndex, starts at the
			// saved period index. Later groups start at period zero.
			int periodIndex = n <= groupIndex && splitPointer != null ? splitPointer.periodIndex : 0;
			// The loop ends once a clipped period reaches endTime. periodEndTime starts at 0, so
			// at least one period runs whenever endTime is positive.
			for (int i = periodIndex; periodEndTime < endTime; i++) {
				if (QuerySession.isClosed(session)) {
					return null;
				}
				/*---------------------- 时间判断  -----------------------------*/
				Pair<Long,Long> timePair = TimeScope.getControlledTimePeriod(
						ClusterConstant.CONTROL_POINT, startTime, endTime, i,
						hbaseTabConfig.getGranularity());
				periodStartTime = timePair.getFirst() < startTime
						? startTime : timePair.getFirst();
				periodEndTime = timePair.getSecond() > endTime
						? endTime : timePair.getSecond();
				TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);
				String granularity = granularityDf.format(timePair.getFirst());
				/*---------------------- 时间判断  -----------------------------*/
				
				if(Math.abs(r.nextInt())%10==0){
					log.debug(queryId + "------>" + tabGroup.getTabString() + timeScope.toDayScopeString() + granularity);
				}
				
				
				// The saved cell index applies only to the resumed group and its first period.
				// Every other period starts at cell zero.
				int cellPointer = n <= groupIndex && i <= periodIndex && splitPointer != null ? splitPointer.shardIndex : 0;
				for (int j = cellPointer, size = cellLst.size(); j < size; j++) {
					if (QuerySession.isClosed(session)) {
						return null;
					}
					String cell = (String) cellLst.get(j);
					HbaseQueryShard querySegment = new HbaseQueryShard(rowSchema.getHTableType(),
							tabGroup.getTabDomain(), null, cell, granularity);
					querySegment.setQueryGroup(tabGroup);
					// Records group, period and cell so that this exact position can be saved as
					// the resume point.
					splitPointer = new HbaseSplitPointer(n, i, j);
					HbaseShardSearchTask task = new HbaseShardSearchTask(splitPointer, this, taskCoordinator, queryProgress, 
							querySegment, timeScope, null);
					if (taskCoordinator.putTask(task) == null) { 
						taskCoordinator.waitComplete();
						if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
							int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
							log.info(queryId + "------>" + tabGroup.getTabString() + " 组查询数据条数:" + tabGetCount);
							log.info(queryId + "------>hbase小区查询返回数据条数:" + queryProgress.getAccumulateCount());
							List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
							List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
							// The pointer of the task just submitted becomes the place where the
							// next call resumes.
							offset.setPointer(splitPointer);
							offset.setPointerArr(pointerArrNew);
							offset.setCursorArr(cursorArrNew);
							return  queryProgress;
						}
					}
				}
				
			}
		}
		// After all combinations are submitted, the method waits for the outstanding tasks. If the
		// limit is now met, it saves (-1,-1,-1), so the next call skips the main loop and drains
		// only the leftover lists.
		taskCoordinator.waitComplete(); //等待所有线程执行完毕
		if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
			log.info(queryId + "------>hbase小区查询返回数据条数:" + queryProgress.getAccumulateCount());
			List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
			List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
			offset.setPointer(new HbaseSplitPointer(-1,-1,-1));
			offset.setPointerArr(pointerArrNew);
			offset.setCursorArr(cursorArrNew);
			return 	queryProgress;
		}
		log.info(queryId + "------>hbase小区查询返回数据条数:" + queryProgress.getAccumulateCount());
		// The limit was not reached after everything ran, so the search is marked as finished.
		offset.setCompleted(true);
		return queryProgress;
	}

}
