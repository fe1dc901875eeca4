/*
 * Searches table query groups period by period, splitting each period into segments from a
 * per-domain segment list and running them through one SplitTaskCoordinator until the accumulated
 * record count reaches the limit. State lives in the session's SegmentCursor: a group, period and
 * shard pointer, leftover task pointers with cursors, and the segment lists keyed by domain code,
 * which persist across calls. Each call first resubmits the leftover tasks, then dispatches fresh
 * segments from the saved pointer. A closed session returns null; running out of groups below the
 * limit marks the cursor completed.
 */
package com.obnera.bdp.query.hbase.segment;

import com.obnera.bdp.common.config.HbaseTableConfig;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.common.VersionSwitcher;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.log4j.Logger;

public class SegmentSearchProcessor extends HbaseSearchProcessor {
	
	private static final Logger log = Logger.getLogger(SegmentSearchProcessor.class);

	public SegmentSearchProcessor(HRowSchema rowSchema,
			RecordHandler recordHandler, HTablePool htablePool) {
		super(rowSchema, recordHandler, htablePool);
	}

	@Override
	public ResultProgress process(int searchPosition) throws Exception {
		QuerySession session = recordHandler.session;
		String queryId = session.getQueryid();
		
		// A missing cursor means a first call; the new one has no pointer, so the search starts at
		// group 0, period 0, shard 0.
		SegmentCursor offset = (SegmentCursor) session.getOffset(searchPosition);
		if(offset == null) {
			offset = new SegmentCursor();
			session.setOffset(searchPosition, offset);
		}
		
		SearchCondition searchCondition = hbaseCondition.getSearchCondition();
		List<TabQueryGroup> tabQueryGroups = hbaseCondition.getTabQueryGroups();
		int queryThreads = hbaseCondition.getParallel() > 0 ? hbaseCondition.getParallel() : 10;
		
		long startTime = searchCondition.getStarttime().getTime();
		long endTime = searchCondition.getEndtime().getTime();
		
		Map<String, List<Pair<Integer, Integer>>> segmentArrMap = offset.getSegmentArrMap();
		// The setter accepts null, so a null map is replaced here so that the caching below can
		// always put into it.
		if(segmentArrMap == null) {
			segmentArrMap = new HashMap<String, List<Pair<Integer, Integer>>>();
			offset.setSegmentArrMap(segmentArrMap);
		}
		
		ResultProgress queryProgress = new ResultProgress(queryId);
		
		// 读取查询偏移量
		List<SplitPointer> splitPointerArr = offset.getPointerArr();
		// cursorArr is read by position alongside the pointer list, so both lists must have the
		// same length.
		List<SplitCursor> cursorArr = offset.getCursorArr();
		
		// One coordinator serves the whole call, so resubmitted tasks and fresh segments from
		// different groups and periods can run together and are all awaited at the end.
		SplitTaskCoordinator taskCoordinator = new SplitTaskCoordinator(queryId, queryThreads);
		
		// 在上次查询位置，继续查询
		if (splitPointerArr != null) {
			// Each leftover pointer is rebuilt into a task: its period comes from periodIndex and
			// its segment from the list cached for its group's domain when the pointer was first
			// dispatched, and it runs with its saved cursor.
			for (int a = 0; a < splitPointerArr.size(); a++) {
				HbaseSplitPointer splitPointer = (HbaseSplitPointer) splitPointerArr.get(a);
				HRegionSplitCursor splitCursor = (HRegionSplitCursor) cursorArr.get(a);
				TabQueryGroup tabGroup = tabQueryGroups.get(splitPointer.groupIndex);
				
				HbaseTableConfig hbaseTabConfig = rowSchema.getHTableType().getHbaseTableConfig(tabGroup.getConfigGroup());				
				TimeScope timeScope = hbaseTabConfig.getTablePeriod().getTimeScope(startTime, endTime, splitPointer.periodIndex);
			 
				
				Pair<Integer, Integer> seg = segmentArrMap.get(hbaseTabConfig.getBizDomain().getCode()).get(splitPointer.shardIndex);
				HbaseQueryShard querySegment = new HbaseQueryShard(rowSchema.getHTableType(), tabGroup.getTabDomain(), seg);
				querySegment.setQueryGroup(tabGroup);
				
				HbaseShardSearchTask task = new HbaseShardSearchTask(splitPointer, this, taskCoordinator, queryProgress, querySegment, timeScope, splitCursor);
				if (taskCoordinator.putTask(task) == null) {
					taskCoordinator.waitComplete();
					if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
						log.info(queryId + "------>hbase\u6bb5\u67e5\u8be2\u8fd4\u56de\u6570\u636e\u6761\u6570:" + queryProgress.getAccumulateCount());
						List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
						List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
						// Leftover pointers from position a on are carried into the coordinator's
						// lists, so the next call resubmits them.
						for (; a < splitPointerArr.size(); a++) {
							splitPointer = (HbaseSplitPointer) splitPointerArr.get(a);
							splitCursor = (HRegionSplitCursor) cursorArr.get(a);
							pointerArrNew.add(splitPointer);
							cursorArrNew.add(splitCursor);
							log.debug(queryId + " add offset:" +  splitPointer);
						}
						// The main pointer is kept, so the next call's fresh segments start where
						// they stopped before.
						offset.setPointer(offset.getPointer());
						offset.setPointerArr(pointerArrNew);
						offset.setCursorArr(cursorArrNew);
						return queryProgress;
					}
				}
			}
		}
		
		HbaseSplitPointer splitPointer = (HbaseSplitPointer) offset.getPointer();
		// A saved -1 pointer, set when a call hit the limit after dispatching everything, fails n
		// >= 0, so no fresh segments are dispatched and the call only drains the leftovers.
		int groupIndex = splitPointer != null ? splitPointer.groupIndex : 0;
	
		for (int n = groupIndex; n >= 0 && n < tabQueryGroups.size(); n++) {
			
			if(QuerySession.isClosed(session)) return null;
			
			TabQueryGroup tabGroup = tabQueryGroups.get(n);
			// A group with no table messages aborts the search with an exception.
			if(tabGroup.getTabGroupMsg().isEmpty()) throw new Exception("\u67e5\u8be2\u7ec4\u9519\u8bef");
			
			HbaseTableConfig hbaseTabConfig = rowSchema.getHTableType().getHbaseTableConfig(tabGroup.getConfigGroup());	
			BizDomain hbaseDomain = hbaseTabConfig.getBizDomain();
			int beforeAccumulateCount = queryProgress.getAccumulateCount();
			
			long periodEndTime = 0L;
			// Only the group where the last call stopped resumes at its saved period; other groups
			// start at period 0.
			int periodIndex = n > groupIndex || splitPointer == null ? 0 : splitPointer.periodIndex;
			for (int i = periodIndex; periodEndTime < endTime; i++) {
				
				if(QuerySession.isClosed(session)) return null;
				
				TimeScope timeScope = hbaseTabConfig.getTablePeriod().getTimeScope(startTime, endTime, i);
				// The loop ends once a period's scope reaches endTime; the table config's period
				// rules decide how long each period is.
				periodEndTime = (Long) timeScope.getScope().getSecond();
				log.debug(queryId + "------>" + tabGroup.getTabString() + timeScope.toDayScopeString());
				
				// Lists are fetched once per domain, using the lower day of the first period that
				// needs them, and are then reused for every later period and call.
				List<Pair<Integer, Integer>> segmentArr = segmentArrMap.get(hbaseDomain.getCode());
				if(segmentArr == null) {
					segmentArr = VersionSwitcher.getSegmentList(rowSchema, timeScope.getLowerDay(), hbaseDomain);
					segmentArrMap.put(hbaseDomain.getCode(), segmentArr);
					log.debug(queryId + "------>" + hbaseDomain.getCode() + " segment size:" + segmentArr.size());	
				}				
					
				// Example: a saved pointer (2, 3, 5) makes group 2 start at period 3 and shard 5,
				// while period 4 and group 3 start at shard 0.
				int segmentPointer = n > groupIndex || i > periodIndex || splitPointer == null ? 0 
						: splitPointer.shardIndex;				
					
				for (int j = segmentPointer, length = segmentArr.size(); j < length; j++) {
					
					if(QuerySession.isClosed(session)) return null;
					
					Pair<Integer, Integer> seg = segmentArr.get(j);
					HbaseQueryShard querySegment = new HbaseQueryShard(rowSchema.getHTableType(), tabGroup.getTabDomain(), seg);
					querySegment.setQueryGroup(tabGroup);
					// The pointer of the latest dispatched segment is the one saved when the limit
					// is reached, so the next call restarts from that shard.
					splitPointer = new HbaseSplitPointer(n, i, j);
					HbaseShardSearchTask task = new HbaseShardSearchTask(splitPointer, this, taskCoordinator, queryProgress, querySegment, timeScope, null);
					if (taskCoordinator.putTask(task) == null) {
						taskCoordinator.waitComplete();
						if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {									
							int  tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
							log.info(queryId + "------>" + tabGroup.getTabString() + " \u7ec4\u67e5\u8be2\u6570\u636e\u6761\u6570:" + tabGetCount);
							log.info(queryId + "------>hbase\u6bb5\u67e5\u8be2\u8fd4\u56de\u6570\u636e\u6761\u6570:" + queryProgress.getAccumulateCount());															
							offset.setPointer(splitPointer);
							offset.setPointerArr(taskCoordinator.getSplitPointerArr());
							offset.setCursorArr(taskCoordinator.getSplitCursorArr());									
							return queryProgress;
						}
					}
				}
			}					
		}
		
		// Waits for every task still running, including those of the last groups, before the final
		// limit check.
		taskCoordinator.waitComplete();
		
		if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
			log.info(queryId + "------>hbase\u6bb5\u67e5\u8be2\u8fd4\u56de\u6570\u636e\u6761\u6570:" + queryProgress.getAccumulateCount());
			// -1 in every field records that all segments were dispatched, so the next call only
			// resubmits the leftover pointers.
			offset.setPointer(new HbaseSplitPointer(-1, -1, -1));
			offset.setPointerArr(taskCoordinator.getSplitPointerArr());
			offset.setCursorArr(taskCoordinator.getSplitCursorArr());
			return queryProgress;
		} else {
			log.info(queryId + "------>hbase\u6bb5\u67e5\u8be2\u8fd4\u56de\u6570\u636e\u6761\u6570:" + queryProgress.getAccumulateCount());
			offset.setCompleted(true);
		}
		return queryProgress;
	}

}
