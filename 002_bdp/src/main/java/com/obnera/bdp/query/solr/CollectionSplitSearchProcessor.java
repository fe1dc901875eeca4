/*
 * Runs one page of a Solr search split over table groups and their time periods, handing one shard
 * task per group and period to a split task coordinator. Progress across calls is kept in the
 * session's SolrQueryOffset for the given position: a main pointer naming where to resume, plus
 * lists of leftover pointers and cursors. Each call first replays the leftovers, then scans groups
 * and periods from the saved point onward. It stops early once the accumulated count reaches the
 * condition's limit, saving the coordinator's lists for the next call; a call that ends under the
 * limit marks the offset completed.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.common.config.SolrTableConfig;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.split.SplitCursor;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 查询请求处理类
 *
 */
public class CollectionSplitSearchProcessor extends SolrSearchProcessor {
	private static final Logger log = Logger.getLogger(CollectionSplitSearchProcessor.class);

	public CollectionSplitSearchProcessor(RecordHandler recordHandler,
			SCollectionPool scollectionPool) {
		super(recordHandler, scollectionPool);
	}

	@Override
	public ResultProgress process(int searchPosition)
			throws Exception {

		QuerySession session = recordHandler.session;
		String queryId = session.getQueryid();
		SolrQueryOffset offset = (SolrQueryOffset) session
				.getOffset(searchPosition);

		// The first call for a position has no offset yet, so a fresh one is stored in the
		// session, and later calls read back what this one saves.
		if (offset == null) {
			offset = new SolrQueryOffset();
			session.setOffset(searchPosition, offset);
		}

		SearchCondition searchCondition = solrCondition.getSearchCondition();
		List<TabQueryGroup> tabQueryGroups = solrCondition.getTabQueryGroups();
		long startTime = searchCondition.getStarttime().getTime();
		long endTime = searchCondition.getEndtime().getTime();

		ResultProgress queryProgress = new ResultProgress(queryId);// 查询进度，累计数统计
		List<SplitPointer> splitPointerArr = offset.getPointerArr();
		List<SplitCursor> cursorArr = offset.getCursorArr();
		
		//分割任务协调器
		SplitTaskCoordinator taskCoordinator = new SplitTaskCoordinator(queryId,
				6);
		//重新查询前一次查询多余数据
		if(splitPointerArr!=null){
			 //查询前一次多余数据
			for(int pointerIndex = 0; pointerIndex<splitPointerArr.size(); pointerIndex++){
				// Each leftover pointer is paired by index with the cursor at the same position,
				// so both lists are kept the same length.
				SolrSplitPointer splitPointer = (SolrSplitPointer) splitPointerArr.get(pointerIndex);
				SCollectionSplitCursor splitCursor = (SCollectionSplitCursor) cursorArr.get(pointerIndex);
				TabQueryGroup tabGroup = tabQueryGroups.get(splitPointer.groupIndex);
				SolrTableConfig solrTabConfig = tabGroup.getConfigGroup().getSolrTabConfig();
				TimeScope timeScope = solrTabConfig.getTablePeriod().getTimeScope(startTime,
						endTime,splitPointer.periodIndex); // 表时间分区
				
				SolrShardSearchTask task = new SolrShardSearchTask(
						splitPointer, this, taskCoordinator, queryProgress, tabGroup,timeScope,splitCursor
						);
				
				//添加分割查询任务到线程池
				if (taskCoordinator.putTask(task) == null) {
					// When putTask returns null the call waits on the coordinator before testing
					// the limit, so the accumulated count includes the submitted tasks.
					taskCoordinator.waitComplete();
					if (queryProgress.getAccumulateCount() >= solrCondition
							.getLimit()) {
						log.info(queryId
								+ "------>solr查询返回数据条数:"
								+ queryProgress.getAccumulateCount());
						List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
						List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
						//保留剩余的分片位置，供下次查询继续
						for(;pointerIndex<splitPointerArr.size(); pointerIndex++){
							 splitPointer = (SolrSplitPointer) splitPointerArr.get(pointerIndex);
							 splitCursor = (SCollectionSplitCursor) cursorArr.get(pointerIndex);
							pointerArrNew.add((SplitPointer) splitPointer);
							cursorArrNew.add(splitCursor);
							log.debug(queryId+" add offset:"+splitPointer);
						}
						// The main pointer stays as it was, so the next call's group and period
						// scan resumes at the same place.
						offset.setPointer(offset.getPointer());
						offset.setPointerArr(pointerArrNew);
						offset.setCursorArr(cursorArrNew);
						return queryProgress;
					}
				}
			}
		}
		
		// 恢复上次查询位置
		SolrSplitPointer splitPointer = (SolrSplitPointer) offset.getPointer();
		// With no saved pointer the scan begins at group 0; a saved pointer of (-1, -1) makes the
		// loop condition false at once, so a call after a finished scan only replays leftovers.
		int groupIndex = splitPointer!=null ? splitPointer.groupIndex:0;
		for (int n = groupIndex; n >=0 && n < tabQueryGroups.size(); n++) {
			// A closed session ends the call with null instead of a progress object.
			if(QuerySession.isClosed(session)){
				return null; 
			}
			TabQueryGroup tabGroup = tabQueryGroups.get(n);
			SolrTableConfig solrTabConfig = tabGroup.getConfigGroup()
					.getSolrTabConfig();
			if (tabGroup.getTabGroupMsg().isEmpty()) {
				throw new Exception("查询组错误");
			}

			int beforeAccumulateCount = queryProgress.getAccumulateCount();
			long periodEndTime = 0;
			// Only the group being resumed starts at the saved period, and every later group
			// starts at period 0; for example, a pointer (2, 3) resumes group 2 at period 3, then
			// runs group 3 from period 0.
			int periodIndex = (n <= groupIndex && splitPointer != null ? splitPointer.periodIndex : 0);
			// periodEndTime starts at 0, so each group queries at least one period; the loop stops
			// once a period's scope end reaches the query end time.
			for (int i = periodIndex; periodEndTime < endTime; i++) {// 每张表查询
				if(QuerySession.isClosed(session)){
					return null; 
				}
				TimeScope timeScope = solrTabConfig.getTablePeriod()
						.getTimeScope(startTime, endTime, i); // 表时间分区
				periodEndTime = (Long) timeScope.getScope().getSecond();
				
				log.debug(queryId + "------>" + tabGroup.getTabString()
						+ timeScope.toDayScopeString());

				// This pointer is the one saved as the resume point if the limit is reached right
				// after this task.
				splitPointer = new SolrSplitPointer(n, i);
				SolrShardSearchTask task = new SolrShardSearchTask(
						splitPointer, this, taskCoordinator, queryProgress, tabGroup,timeScope, null
						);
				if (taskCoordinator.putTask(task) == null) {
					taskCoordinator.waitComplete();
					if (queryProgress.getAccumulateCount() >= solrCondition
							.getLimit()) {
						// Rows this group added: for example, 120 accumulated now minus 80 before
						// the group gives 40.
						int tabGetCount = queryProgress.getAccumulateCount()
								- beforeAccumulateCount;
						log.info(queryId + "------>"
								+ tabGroup.getTabString() + " 组查询数据条数:"
								+ tabGetCount);
						log.info(queryId
								+ "------>solr查询返回数据条数:"
								+ queryProgress.getAccumulateCount());
						List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
						List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
						offset.setPointer(splitPointer);
						offset.setPointerArr(pointerArrNew);
						offset.setCursorArr(cursorArrNew);
						return queryProgress;
					}
				}

			}

		}
		// A last wait makes sure tasks from the final round are counted before the limit test.
		taskCoordinator.waitComplete();
		 if(queryProgress.getAccumulateCount() >= solrCondition.getLimit()) {
			log.info(queryId + "------>solr查询返回数据条数:"
					+ queryProgress.getAccumulateCount());
			List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
			List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
			// Every group was scanned but the limit was reached, so the pointer (-1, -1) skips the
			// scan next time while the leftover lists are still replayed.
			offset.setPointer(new SolrSplitPointer(-1,-1));
			offset.setPointerArr(pointerArrNew);
			offset.setCursorArr(cursorArrNew);
			return queryProgress;
	
		}else {
			log.info(queryId + "------>solr查询返回数据条数:"
					+ queryProgress.getAccumulateCount());
			// Falling short of the limit after a full scan means nothing is left, so the offset is
			// marked completed.
			offset.setCompleted(true);
			return queryProgress;
		}

	}

}
