/*
 * Runs one page of a concurrent number search across table groups, time periods and numbers, where
 * each combination becomes an HbaseShardSearchTask handed to a SplitTaskCoordinator. Resume state
 * lives in an IdentityCursor kept in the session per search position. Each call first re-submits
 * the splits left pending by the previous call, with their saved cursors, and then continues the
 * main group/period/number walk from the saved pointer. When the accumulated count reaches the
 * limit, it stores the current pointer and the coordinator's pending pointer and cursor lists,
 * then returns. Otherwise it marks the offset completed.
 */
package com.obnera.bdp.query.hbase.identity;

import com.obnera.bdp.common.config.HbaseTableConfig;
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
import com.obnera.bdp.query.model.UserIdentity;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.split.SplitCursor;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Description: 根据号码查询
 * <br/>
 */
public class IdentitySearchProcessor extends HbaseSearchProcessor {
	
	private static final Logger log = Logger.getLogger(IdentitySearchProcessor.class);
	
	public IdentitySearchProcessor(HRowSchema rowSchema, RecordHandler recordHandler, HTablePool htablePool) {
		super(rowSchema, recordHandler, htablePool);
	}


	@Override
	public ResultProgress process(int searchPosition) throws Exception {
		QuerySession session = recordHandler.session;
		String queryId = session.getQueryid();
		// One offset per search position; the first call creates and registers it so that later
		// calls see the state saved here.
		IdentityCursor offset = (IdentityCursor) session.getOffset(searchPosition);
		if(offset==null) {
			offset = new IdentityCursor();
			session.setOffset(searchPosition, offset);
		}
		SearchCondition searchCondition = hbaseCondition.getSearchCondition();
		
		List<TabQueryGroup> tabQueryGroups = hbaseCondition.getTabQueryGroups();
		
		// A parallel value of zero or less falls back to 5 worker threads.
		int queryThreads = hbaseCondition.getParallel()>0 ? hbaseCondition.getParallel() : 5;
		
		long startTime = searchCondition.getStarttime().getTime();
        long endTime = searchCondition.getEndtime().getTime();
		//号码列表
		List<String> identityLst = new ArrayList<String>();
		// Each user adds its msisdn and then its imsi, skipping nulls; shard indices in saved
		// pointers index this list. For example, users A(m1, i1) and B(m2, no imsi) give [m1, i1,
		// m2], so shard index 2 is m2.
		for(UserIdentity user : searchCondition.getUsers()){
			if (user.getMsisdn()!=null) {
				identityLst.add(user.getMsisdn());
			}
			if (user.getImsi()!=null) {
				identityLst.add(user.getImsi());
			}
		}
		// Progress is new for each call, so the limit is checked against records gathered in this
		// call only.
		ResultProgress queryProgress = new ResultProgress(queryId);
				
		//检查待查询列表
		List<SplitPointer> splitPointerArr = offset.getPointerArr();
		List<SplitCursor> cursorArr = offset.getCursorArr();
		SplitTaskCoordinator taskCoordinator = new SplitTaskCoordinator(queryId, queryThreads);
		
		// Pointers and cursors carried over from the previous call are paired by index; each pair
		// rebuilds its shard and time scope from the group, period and shard indices.
		if(splitPointerArr != null) {
			for(int pointerIndex=0;pointerIndex<splitPointerArr.size();pointerIndex++) {
				HbaseSplitPointer splitPointer = (HbaseSplitPointer) splitPointerArr.get(pointerIndex);
				HRegionSplitCursor splitCursor = (HRegionSplitCursor) cursorArr.get(pointerIndex);
				
				TabQueryGroup tabGroup = tabQueryGroups.get(splitPointer.groupIndex);
				HbaseTableConfig hbaseTabConfig = rowSchema.getHTableType().getHbaseTableConfig(tabGroup.getConfigGroup());
				TimeScope timeScope = hbaseTabConfig.getTablePeriod().getTimeScope(startTime, endTime, splitPointer.periodIndex);
				String identity = identityLst.get(splitPointer.shardIndex);
				HbaseQueryShard querySegment = new HbaseQueryShard(rowSchema.getHTableType(), tabGroup.getTabDomain(), identity, null, null);
				querySegment.setQueryGroup(tabGroup);
				HbaseShardSearchTask task = new HbaseShardSearchTask(splitPointer, this, taskCoordinator, queryProgress, 
						querySegment, timeScope, splitCursor);
				// A null return from putTask triggers a wait for the running tasks before the
				// limit is checked.
				if(taskCoordinator.putTask(task)==null) {
					taskCoordinator.waitComplete();
					if((queryProgress.getAccumulateCount()>=hbaseCondition.getLimit())) {
						log.info(queryId+"------>hbase号码查询返回数据条数:"+queryProgress.getAccumulateCount());
						List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
						List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
						// The rest of the old pending list, starting at the current index, is
						// appended to the coordinator's lists so that the next call picks it up.
						for(;pointerIndex<splitPointerArr.size();pointerIndex++) {
							splitPointer = (HbaseSplitPointer) splitPointerArr.get(pointerIndex);
							splitCursor = (HRegionSplitCursor) cursorArr.get(pointerIndex);
							
							pointerArrNew.add(splitPointer);
							cursorArrNew.add(splitCursor);
							log.debug(queryId+" add offset:"+splitPointer);
						}
						// The main pointer is left unchanged, so the main loop below resumes from
						// where an earlier call stopped.
						offset.setPointer(offset.getPointer());
						offset.setPointerArr(pointerArrNew);
						offset.setCursorArr(cursorArrNew);
						return queryProgress;
					}
				}
			}
		}
		
		// This is null on the first call. After a call that ended with pointer (-1,-1,-1),
		// groupIndex is -1, and the n>=0 test skips the main loop entirely.
		HbaseSplitPointer splitPointer = (HbaseSplitPointer) offset.getPointer();
		//计算起始组
		int groupIndex = (splitPointer!=null) ? splitPointer.groupIndex : 0;
		
		for(int n=groupIndex;n>=0&&n<tabQueryGroups.size();n++) {
			
			if(QuerySession.isClosed(session)){
				return null;
	    	}
			
			TabQueryGroup tabGroup = tabQueryGroups.get(n);
			// A group without table messages aborts the whole search with an exception.
			if(tabGroup.getTabGroupMsg().isEmpty()) {
				throw new Exception("查询组错误");
			}
			HbaseTableConfig hbaseTabConfig = rowSchema.getHTableType().getHbaseTableConfig(tabGroup.getConfigGroup());
			
			//初始化时间段
			int beforeAccumulateCount = queryProgress.getAccumulateCount();
			long periodEndTime = 0;
			// The saved period applies only to the group being resumed; because n starts at
			// groupIndex, n<=groupIndex holds only for that first group.
			int periodIndex = ((n<=groupIndex && splitPointer!=null) ? splitPointer.periodIndex : 0);
			// Periods run until one ends at or after endTime; periodEndTime starts at 0, so at
			// least one period is always searched.
			for(int i=periodIndex; ; i++){
				if(periodEndTime>=endTime)
            		break;
				//生成时间查询分区
				if(QuerySession.isClosed(session)){
					return null;
		    	}
				TimeScope timeScope = hbaseTabConfig.getTablePeriod().getTimeScope(startTime, endTime, i);
				periodEndTime = timeScope.getScope().getSecond();
				
				log.debug(queryId+"------>"+tabGroup.getTabString()+timeScope.toDayScopeString());
				
				// The saved shard index applies only to the first period of the resumed group;
				// every other period starts at the first number.
				int identityPointer = ( n<=groupIndex && i<=periodIndex && splitPointer!=null) ? splitPointer.shardIndex : 0;
				
				for(int j=identityPointer;j<identityLst.size();j++) {
					if(QuerySession.isClosed(session)){
						return null;
			    	}
					String identity = identityLst.get(j);
					//查询
					HbaseQueryShard querySegment = new HbaseQueryShard(rowSchema.getHTableType(), tabGroup.getTabDomain(), identity, null, null);
					querySegment.setQueryGroup(tabGroup);
					// This is reassigned for each task, so the pointer saved on a limit hit is the
					// one for the task just submitted.
					splitPointer = new HbaseSplitPointer(n, i, j);
					HbaseShardSearchTask task = new HbaseShardSearchTask(splitPointer, this, taskCoordinator, 
							queryProgress, querySegment, timeScope, null);
					if(taskCoordinator.putTask(task)==null) {
						taskCoordinator.waitComplete();
						// When the limit is reached mid-walk, the current pointer and the
						// coordinator's pending splits become the resume state.
						if((queryProgress.getAccumulateCount()>=hbaseCondition.getLimit())) {
							int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
							log.info(queryId+"------>"+tabGroup.getTabString()+" 组查询数据条数:"+tabGetCount);
							log.info(queryId+"------>hbase号码查询返回数据条数:"+queryProgress.getAccumulateCount());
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
			
		}
		
		// Everything has been dispatched; this waits for the tasks still running before the final
		// count is read.
		taskCoordinator.waitComplete();
		
		if(queryProgress.getAccumulateCount()>=hbaseCondition.getLimit()) {
			log.info(queryId+"------>hbase号码查询返回数据条数:"+queryProgress.getAccumulateCount());
			List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
			List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
			// The limit was reached only by the last tasks, so (-1,-1,-1) makes the next call run
			// only the pending splits.
			offset.setPointer(new HbaseSplitPointer(-1, -1, -1));
			offset.setPointerArr(pointerArrNew);
			offset.setCursorArr(cursorArrNew);
			return queryProgress;
		}
		
		log.info(queryId+"------>hbase号码查询返回数据条数:"+queryProgress.getAccumulateCount());
		// Below the limit with nothing left, so the search for this position is finished.
		offset.setCompleted(true);
		return queryProgress;
	}

}
