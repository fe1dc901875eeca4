/*
 * Runs a paged search over a list of tables by cutting each table's [starttime, endtime] range
 * into periods and submitting one ImpalaShardSearchTask per table and period to a
 * SplitTaskCoordinator. Paging state lives in the session's ImpalaQueryOffset. The saved splits,
 * each with its saved cursor, are run again first. After that the walk over tables and periods
 * resumes from the saved pointer. Whenever putTask returns null, the method waits for the
 * coordinator and stops once the accumulated count reaches the limit, writing the coordinator's
 * pointers and cursors back into the offset for the next page.
 */
package com.obnera.bdp.query.impala;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.split.SplitCursor;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import java.util.List;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.log4j.Logger;

/**
 * 分批次查询处理，支持断点续查
 *
 */
public class TableSplitSearchProcessor extends ImpalaSearchProcessor {

	private final static Logger log = Logger.getLogger(TableSplitSearchProcessor.class);

	public TableSplitSearchProcessor(RecordHandler recordHandler) {
		super(recordHandler);
	}

	@Override
	public ResultProgress process(int searchPosition) throws Exception {
		QuerySession session = recordHandler.session;
		String queryId = session.getQueryid();

		// One offset is kept per search position in the session; it is created on the first page
		// so later pages can resume from it.
		ImpalaQueryOffset offset = (ImpalaQueryOffset) session.getOffset(searchPosition);
		if (offset == null) {
			offset = new ImpalaQueryOffset();
			session.setOffset(searchPosition, offset);
		}

		// 分批次查询外部控制
		SearchCondition searchCondition = impalaCondition.getSearchCondition();
		List<CtlMsg> tabmsgs =searchCondition.getTabmsgs();
		long startTime = searchCondition.getStarttime().getTime();
		long endTime = searchCondition.getEndtime().getTime();
		// Periods are computed relative to ClusterConstant.CONTROL_POINT, so a start time before
		// it is rejected.
		if (startTime < ClusterConstant.CONTROL_POINT) {
			throw new HandleException("查询时间有误");
		}

		// 每个查询新建进度结构对象
		ResultProgress queryProgress = new ResultProgress(queryId);

		/** ************  遍历切分任务 ***************** **/

		/**
		 * 根据切分任务，合并查询中断的表，翻页时，需要跳过已经完成的表与期<br>
		 * 翻页查询时，已经切分的区段都已经执行(至少执行了一次)，也就是说，所有区段都有游标<br>
		 */
		List<SplitPointer> splitPointerArr = offset.getPointerArr();
		// Read in parallel with splitPointerArr by index, so both lists must have the same length.
		List<SplitCursor> cursorArr = offset.getCursorArr();

		// A new coordinator per call gathers only the pointers and cursors of the tasks run on
		// this page.
		SplitTaskCoordinator taskCoordinator = new SplitTaskCoordinator(queryId, 1);

		int splitIndex = 0;
		if (splitPointerArr != null) {
			for (; splitIndex < splitPointerArr.size(); splitIndex++) {
				ImpalaSplitPointer splitPointer = (ImpalaSplitPointer) splitPointerArr.get(splitIndex);
				TableSplitCursor splitCursor = (TableSplitCursor) cursorArr.get(splitIndex);

				CtlMsg tabMsg = tabmsgs.get(splitPointer.tabIndex);
				TableConfig tabConfig = (TableConfig) impalaCondition.getSearchCondition().getConfigMap().get(tabMsg);
				// 找到期的时间控制点
				Pair<Long, Long> timePair = TimeScope.getControlledTimePeriod(ClusterConstant.CONTROL_POINT, startTime, endTime, splitPointer.periodIndex, tabConfig.getImpalaTabConfig().getQueryPeriod());
				// Clamps the period to the query range; if startTime falls inside the period, the
				// period starts at startTime instead.
				long periodStartTime = timePair.getFirst() < startTime ? startTime : timePair.getFirst();
				long periodEndTime = timePair.getSecond() > endTime ? endTime : timePair.getSecond();
				// 最终时间区间截取在 [startTime,endTime] 内
				TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);

				// Passing the saved cursor lets the task continue inside its split rather than
				// restart it.
				ImpalaShardSearchTask task = new ImpalaShardSearchTask(splitPointer, this, taskCoordinator, queryProgress, tabMsg, timeScope, splitCursor);
				if (taskCoordinator.putTask(task) == null) {
					taskCoordinator.waitComplete();
					// *第一步，检查是否收集到足够的结果
					if (queryProgress.getAccumulateCount() >= impalaCondition.getLimit()) {
						log.info(queryId + "------>solr查询返回数据条数:" + queryProgress.getAccumulateCount());
						// 记录断点
						List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
						List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
						//把没执行的加到后面
						for (; splitIndex < splitPointerArr.size(); splitIndex++) {
							splitPointer = (ImpalaSplitPointer) splitPointerArr.get(splitIndex);
							splitCursor = (TableSplitCursor) cursorArr.get(splitIndex);
							pointerArrNew.add(splitPointer);
							cursorArrNew.add(splitCursor);
							log.debug(queryId + " add offset:" + splitPointer);
						}
						// Leaves the table-walk pointer as it was, so the next page resumes the
						// walk at the same table and period.
						offset.setPointer(offset.getPointer());
						offset.setPointerArr(pointerArrNew);
						offset.setCursorArr(cursorArrNew);

						return queryProgress;
					}
				}
			}
		}

		/** ************  遍历查表任务 ***************** **/
		ImpalaSplitPointer splitPointer = (ImpalaSplitPointer) offset.getPointer();
		// With the end marker (-1, -1), tabIndex is -1, the loop guard n >= 0 fails at once, and
		// no new table tasks are started.
		int tabIndex = (splitPointer != null ? splitPointer.tabIndex : 0);
		for (int n = tabIndex; n >= 0 && n < tabmsgs.size(); n++) {
			if (QuerySession.isClosed(session)) {
				// A closed session ends the search with null instead of a progress object.
				return null;
			}

			CtlMsg tabMsg = tabmsgs.get(n);
			String tabCode = tabMsg.tableCode;
			TableConfig tabConfig = (TableConfig) impalaCondition.getSearchCondition().getConfigMap().get(tabMsg);

			// 某一表查询的结果统计
			int beforeAccumulateCount = queryProgress.getAccumulateCount();

			// 从断点所在的期开始，否则从第0期开始
			int periodIndex = 0;
			long periodStartTime = 0;
			long periodEndTime = 0;
			// Only the resumed table starts at the saved period; every later table starts at
			// period 0.
			if (n <= tabIndex && splitPointer != null) {
				periodIndex = splitPointer.periodIndex;
			}

			// The period end is clamped to endTime, so the last period ends exactly at endTime and
			// stops the loop; periodEndTime starts at 0 for each table.
			for (int i = periodIndex; periodEndTime < endTime; i++) {
				if (QuerySession.isClosed(session)) {
					return null;
				}

				Pair<Long, Long> timePair = TimeScope.getControlledTimePeriod(ClusterConstant.CONTROL_POINT, startTime, endTime, i, tabConfig.getImpalaTabConfig().getQueryPeriod());
				periodStartTime = timePair.getFirst() < startTime ? startTime : timePair.getFirst();
				periodEndTime = timePair.getSecond() > endTime ? endTime : timePair.getSecond();
				TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);

				log.debug(queryId + "------>" + tabCode + timeScope.toDayScopeString());

				// *发起任务
				splitPointer = new ImpalaSplitPointer(n, i);
				// A null cursor marks a fresh split with no earlier position.
				ImpalaShardSearchTask task = new ImpalaShardSearchTask(splitPointer, this, taskCoordinator, queryProgress, tabMsg, timeScope, null);
				if (taskCoordinator.putTask(task) == null) {
					// 等待所有切分段的结果
					taskCoordinator.waitComplete();
					// *第一步，检查是否收集到足够的结果
					if (queryProgress.getAccumulateCount() >= impalaCondition.getLimit()) {
						// Records collected for this table alone: the total now minus the total
						// before the table started.
						int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
						log.info(queryId + "------>" + tabCode + " 组查询数据条数:" + tabGetCount);
						log.info(queryId + "------>solr查询返回数据条数:" + queryProgress.getAccumulateCount());
						// 记录断点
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

		// 等待剩余的结果
		taskCoordinator.waitComplete();
		// This last wait collects tasks still running. If the limit is reached here, the pointer
		// (-1, -1) records that every table was walked, while the returned splits stay saved for
		// the next page.
		if (queryProgress.getAccumulateCount() >= impalaCondition.getLimit()) {
			log.info(queryId + "------>solr查询返回数据条数:" + queryProgress.getAccumulateCount());
			// 记录断点
			List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
			List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();

			// 结束的标识
			offset.setPointer(new ImpalaSplitPointer(-1, -1));
			offset.setPointerArr(pointerArrNew);
			offset.setCursorArr(cursorArrNew);

			return queryProgress;
		}

		// 本次查询执行完毕，不再构造offset
		log.info(queryId + "------>solr查询返回数据条数:" + queryProgress.getAccumulateCount());
		// All tables and periods ran without reaching the limit, so the offset is marked completed
		// and no further page is built.
		offset.setCompleted(true);
		return queryProgress;
	}
}
