/*
 * Returns the index result for one period and prefetches later periods so they are ready when
 * asked for. A prefetched future is taken from cachedMap if one exists. Otherwise a task is
 * submitted and awaited. Each call then submits page 0 of the following periods without waiting,
 * while fewer than two are cached and periodEndTime is still before endTime. periodEndTime moves
 * forward with each accepted prefetch, which stops prefetching once the range is covered.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.search.split.SimpleSplitHandler;
import com.obnera.bdp.query.search.split.SplitHandler;
import com.obnera.bdp.query.search.split.SplitSearchTask;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;

import org.apache.hadoop.hbase.util.Pair;

public class IndexItemPretreatSearcher implements IndexItemSearcher {
	//后续异步缓存用
	private ConcurrentNavigableMap<IndexItemPointer, Future<SplitSearchTask.TaskResult>> cachedMap = new ConcurrentSkipListMap<IndexItemPointer, Future<SplitSearchTask.TaskResult>>();
	
	private SplitTaskCoordinator taskCoordinator;

	private long startTime;
	private long endTime;
	//根据期数累加时间范围，控制对SearchTask的触发 是否继续递归索引查询
	private long periodEndTime;

	public IndexItemPretreatSearcher(String queryId, long startTime, long endTime, long periodEndTime) {
		// The same coordinator runs both the awaited tasks and the prefetch tasks.
		this.taskCoordinator = new SplitTaskCoordinator(queryId, 3);
		this.startTime = startTime;
		this.endTime = endTime;
		this.periodEndTime = periodEndTime;
	}

	//多线程 支持 预触发 控制在2期 数据
	@Override
	public IndexItemResult searchIndexItem(IndexItemPointer itemPointer, String timePeriod, TimeScope timeScope, HbaseIndexQuery indexQuery, byte[] indexStartkey) throws Exception {
		SplitHandler splitHandler = new SimpleSplitHandler();

		// remove hands each cached future out only once, and a pointer that is not cached gets a
		// newly submitted task.
		Future<SplitSearchTask.TaskResult> futureGet = cachedMap.remove(itemPointer);
		if (futureGet == null) {
			IndexItemSearchTask task = new IndexItemSearchTask(itemPointer, taskCoordinator, timePeriod, timeScope, indexQuery, indexStartkey, splitHandler);
			futureGet = taskCoordinator.putTask(task, true);
		}
		
		//预触发后续各期的索引查询
		for (int i = itemPointer.periodIndex + 1; i >= 0 && this.periodEndTime < endTime && cachedMap.size() < 2; i++) {
			IndexItemPointer splitPointer = new IndexItemPointer(i, 0);
			if (cachedMap.containsKey(splitPointer)) {
				continue;
			}
			
			Pair<Long, Long> timePair = TimeScope.getTimePeriod(startTime, endTime, i, 300000L);
			timePeriod = TimeScope.getFormatTimePeriod(timePair.getFirst());
			// The period window is clamped to the overall range. For example, if endTime falls
			// inside the window, periodEndTime becomes endTime, and the loop condition then stops
			// further prefetching.
			long periodStartTime = (timePair.getFirst() < startTime ? startTime : timePair.getFirst());
			long periodEndTime = (timePair.getSecond() > endTime ? endTime : timePair.getSecond());
			timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);
			// Prefetched tasks get a null start key, while the current period uses the caller's
			// start key.
			IndexItemSearchTask task = new IndexItemSearchTask(splitPointer, taskCoordinator, timePeriod, timeScope, indexQuery, null, splitHandler);
			//接入worker线程池，但是不可等到其返回结果，这是异步的，设置为false
			Future<SplitSearchTask.TaskResult> future = taskCoordinator.putTask(task, false);
			if (future == null) { //任务未被接收，停止预触发
				break;
			}
			// Updated only after the task was accepted, so a rejected period does not count as
			// covered.
			this.periodEndTime = periodEndTime;
			cachedMap.put(splitPointer, future);
		}
		
		//阻塞等待当前期的结果
		return (IndexItemResult) futureGet.get();
	}

}
