/*
 * Runs an index-driven search that stops at the result limit and resumes on the next call. For
 * each business table from the cursor's table index, it walks 5-minute periods of the query range
 * and fetches index rows a page at a time. It submits one shard search task per index row to a
 * SplitTaskCoordinator running up to queryThreads tasks. When the coordinator is full it waits;
 * once the accumulated count reaches the limit, it saves the table index, walk pointer, unfinished
 * pointers with their cursors, and both maps in the session's IndexCursor. A later call first
 * reruns those pointers, then continues the walk.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.hbase.HRegionSplitCursor;
import com.obnera.bdp.query.hbase.HRowSchema;
import com.obnera.bdp.query.hbase.HTablePool;
import com.obnera.bdp.query.hbase.HbaseQueryShard;
import com.obnera.bdp.query.hbase.HbaseSearchProcessor;
import com.obnera.bdp.query.hbase.HbaseShardSearchTask;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.split.SplitCursor;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.log4j.Logger;

public class IndexSearchProcessor extends HbaseSearchProcessor {
    private static final Logger log = Logger.getLogger(IndexSearchProcessor.class);

    public IndexSearchProcessor(HRowSchema rowSchema,
                                RecordHandler recordHandler, HTablePool htablePool) {
        super(rowSchema, recordHandler, htablePool);
    }

    @Override
    public ResultProgress process(int searchPosition) throws Exception {
        QuerySession session = recordHandler.session;
        String queryId = session.getQueryid();
        // The cursor is kept per search position; a new one is stored in the session at once, so
        // every setter below changes the session's own object.
        IndexCursor offset = (IndexCursor) session.getOffset(searchPosition);
        if (offset == null) {
            offset = new IndexCursor();
            session.setOffset(searchPosition, offset);
        }

        SearchCondition searchCondition = hbaseCondition.getSearchCondition();
        // A parallel setting of zero or less falls back to 20 concurrent shard tasks.
        int queryThreads = hbaseCondition.getParallel() > 0 ? hbaseCondition.getParallel() : 20;

        long startTime = searchCondition.getStarttime().getTime();
        long endTime = searchCondition.getEndtime().getTime();

        ResultProgress queryProgress = new ResultProgress(queryId);

        // ******************************** 分表遍历 ********************************** //
        // 表索引初始化为上一次查询游标的索引位置
        int biztabIndex = offset.getBiztabIndex();
        // Because the loop starts at biztabIndex, each test tabNo <= biztabIndex below holds only
        // for the first, resumed table; later tables start at period, page and row zero.
        for (int tabNo = biztabIndex; tabNo < searchCondition.getTabmsgs().size(); tabNo++) {
            // 会话关闭，即退出
            if (QuerySession.isClosed(session)) return null;

            CtlMsg tabMsg = searchCondition.getTabmsgs().get(tabNo);
            String tabCode = tabMsg.tableCode;
            BizTable bizTab = BizTable.getTableByCode(tabCode);

            // Taken before this table runs, so the per-table count in the logs is the difference
            // from it.
            int beforeAccumulateCount = queryProgress.getAccumulateCount();
            // Periods whose first page had to be fetched anew, used only in the log lines.
            Set<Integer> periodCount = new HashSet<>();

            HbaseIndexQuery indexQuery = searchCondition.getHbaseIndexMap().get(tabMsg);
            List<SplitPointer> splitPointerArr = offset.getPointerArr();
            List<SplitCursor> cursorArr = offset.getCursorArr();

            // 存放索引元素与索引项的映射
            ConcurrentMap<SplitPointer, List<DataRecord>> indexRecordMap = tabNo <= biztabIndex ? offset.getIndexRecordMap() : null;
            // 存放时间段与其下一分页起始rowkey的映射，取完即移除
            ConcurrentMap<Integer, byte[]> indexStartkeyMap = tabNo <= biztabIndex ? offset.getIndexStartkeyMap() : null;
            // The maps are null on the first call and for tables after the resumed one, whose pages
            // and start keys are not theirs. New maps reach the cursor only when the method
            // returns on the limit.
            if (indexRecordMap == null) indexRecordMap = new ConcurrentHashMap<>();
            if (indexStartkeyMap == null) indexStartkeyMap = new ConcurrentHashMap<>();

            // The hook shares indexRecordMap, so running tasks put pages back into it and drop
            // pages whose rows are all finished.
            SplitTaskCoordinator taskCoordinator = new SplitTaskCoordinator(queryId, queryThreads, new IndexSplitSearchHook(indexRecordMap));

            List<DataRecord> indexRowArr = null;

            // --------------------------------- 主表查询 ---------------------------------

            byte[] nextIndexRow = null;

            // 主表重跑
            if (tabNo <= biztabIndex && splitPointerArr != null) {
                // offset -> pointerArr
                for (int pointerNo = 0; pointerNo < splitPointerArr.size(); pointerNo++) {
                    // 根据position查找主表数据(不做索引取数据的数据库操作)
                    IndexSplitPointer splitPointer = (IndexSplitPointer) splitPointerArr.get(pointerNo);
                    // Saved pointers and cursors are parallel lists. The rerun reads the index row
                    // from the cached page instead of scanning the index table again, and passes
                    // the saved cursor so the shard continues where it stopped.
                    HRegionSplitCursor splitCursor = (HRegionSplitCursor) cursorArr.get(pointerNo);
                    // 从缓存中取索引行
                    byte[] indexRow = indexRecordMap.get(new IndexItemPointer(splitPointer.periodIndex, splitPointer.pageIndex)).get(splitPointer.rowIndex).getRecord();
                    // 将时间段限制在查询时间范围内(时间段长度5分钟)
                    Pair<Long, Long> timePair = TimeScope.getTimePeriod(startTime, endTime, splitPointer.periodIndex, 300000L);
                    // Clamps the 5-minute window to the query range: if the window starts 120000
                    // ms before startTime, the scope starts at startTime; the end is cut to
                    // endTime the same way.
                    long periodStartTime = timePair.getFirst() < startTime ? startTime : timePair.getFirst();
                    long periodEndTime = timePair.getSecond() > endTime ? endTime : timePair.getSecond();
                    TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);

                    HbaseShardSearchTask task = new HbaseShardSearchTask(splitPointer, this, taskCoordinator,
                            queryProgress, new HbaseQueryShard(rowSchema.getHTableType(), bizTab, indexRow, indexQuery.getIndexPosition()), timeScope, splitCursor);

                    // task已满，等待已提交任务执行完毕
                    if (taskCoordinator.putTask(task) == null) {
                        // A null from putTask means the coordinator is full; the limit is checked
                        // only after the running tasks finish.
                        taskCoordinator.waitComplete();

                        if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
                            int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
                            log.info(queryId + "------>" + tabCode + " 表查询数据条数:" + tabGetCount + " 新查询时间段数:" + periodCount.size());
                            log.info(queryId + "------>索引查询返回数据条数:" + queryProgress.getAccumulateCount());

                            // 返回query查询结果
                            List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
                            List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
                            // Saved pointers from the current one to the end, with their cursors,
                            // are appended to the coordinator's unfinished ones so the next call
                            // reruns them as well.
                            for (; pointerNo < splitPointerArr.size(); pointerNo++) {
                                splitPointer = (IndexSplitPointer) splitPointerArr.get(pointerNo);
                                splitCursor = (HRegionSplitCursor) cursorArr.get(pointerNo);
                                pointerArrNew.add(splitPointer);
                                cursorArrNew.add(splitCursor);
                                log.debug(queryId + " add offset:" + splitPointer);
                            }
                            offset.setBiztabIndex(tabNo);
                            // The walk pointer stays as it was, so the next call's fresh walk
                            // resumes at the same period, page and row.
                            offset.setPointer(offset.getPointer());
                            offset.setPointerArr(pointerArrNew);
                            offset.setCursorArr(cursorArrNew);
                            offset.setIndexRecordMap(indexRecordMap);
                            offset.setIndexStartkeyMap(indexStartkeyMap);
                            log.debug(queryId + "------>IndexRecordMap keyset:" + indexRecordMap.keySet());
                            log.debug(queryId + "------>IndexStartkeyMap keyset:" + indexStartkeyMap.keySet());

                            return queryProgress;
                        }
                    }
                }
            }

            // Created on the first page fetch of this table and reused for all its later periods.
            IndexItemSearcher indexItemSearcher = null;

            // 时间段初始化为上一次查询游标的时间段位置
            long periodStartTime = 0, periodEndTime = 0;
            IndexSplitPointer splitPointer = (IndexSplitPointer) offset.getPointer();
            // Resumes at the saved period. A saved period of -1 fails the loop condition at once,
            // so the table does no new walk; the loop also ends once a period's clipped end
            // reaches endTime.
            int periodIndex = tabNo <= biztabIndex && splitPointer != null ? splitPointer.periodIndex : 0;
            // ******************************** 动态时间段遍历 *******************************//
            for (int periodNo = periodIndex; periodNo >= 0 && periodEndTime < endTime; periodNo++) {
                // 会话关闭，即退出
                if (QuerySession.isClosed(session)) return null;

                Pair<Long, Long> timePair = TimeScope.getTimePeriod(startTime, endTime, periodNo, 300000L);
                // The label comes from the unclipped window start and feeds the index scan range;
                // the clipped times only bound the shard search.
                String timePeriod = TimeScope.getFormatTimePeriod(timePair.getFirst());
                periodStartTime = timePair.getFirst() < startTime ? startTime : timePair.getFirst();
                periodEndTime = timePair.getSecond() > endTime ? endTime : timePair.getSecond();
                TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);

                // 取该时间段下一分页的起始rowkey
                nextIndexRow = indexStartkeyMap.get(periodNo);

                // ******************************** 分页遍历 ********************************** //
                //重跑时必须与之前的领取的索引元素项页数相同
                int pageIndex = tabNo <= biztabIndex && periodNo <= periodIndex && splitPointer != null ? splitPointer.pageIndex : 0;
                // Page and row resume from the saved pointer only in the exact saved period and
                // page, since the loops start there; other periods start at page 0, row 0. An
                // uncached page is fetched from the period's saved start key, or from the period's
                // beginning when none is stored.
                int pageCursor = pageIndex;
                while (true) {
                    IndexItemPointer itemPointer = new IndexItemPointer(periodNo, pageCursor);
                    indexRowArr = indexRecordMap.get(itemPointer);
                    if (indexRowArr == null) {
                        // A period counts as new only when its first page is fetched.
                        if (pageCursor == 0) periodCount.add(periodNo);
                        // 内部默认每页200个索引项(hbase.client.scanner.caching=200)，返回分页的索引元素和下一分页的起始rowkey
                        if (indexItemSearcher == null) {
                            indexItemSearcher = new IndexItemPretreatSearcher(queryId, startTime, endTime, periodEndTime);
                        }
                        IndexItemResult itemResult = indexItemSearcher.searchIndexItem(itemPointer, timePeriod, timeScope, indexQuery, nextIndexRow);
                        // The next page's start key is stored for this period, or removed once the
                        // period is exhausted, so a later call knows where to fetch.
                        nextIndexRow = ((HRegionSplitCursor) itemResult.splitCursor).nextRow;
                        if (nextIndexRow != null) {
                            indexStartkeyMap.put(periodNo, nextIndexRow);
                        } else {
                            indexStartkeyMap.remove(periodNo);
                        }
                        // 索引项不为空，将索引元素项添加到映射当中
                        indexRowArr = itemResult.resultProgress.getRecordLst();
                        // An empty page ends the period and is not cached.
                        if (indexRowArr.isEmpty()) {
                            break;
                        }
                        indexRecordMap.put(itemPointer, indexRowArr);
                    } else {
                        log.debug(queryId + "------>cached indexRowArr: " + itemPointer);
                    }

                    // Hands the page's rows to the hook so it can put the page back into the map
                    // if it was removed.
                    IndexSplitMediator splitMediator = new IndexSplitMediator(indexRowArr);
                    //重跑时必须与之前的领取的索引元素项项索引相同
                    int rowIndex = tabNo <= biztabIndex && periodNo <= periodIndex && pageCursor <= pageIndex && splitPointer != null ? splitPointer.rowIndex : 0;
                    int length = indexRowArr.size();

                    // ********************************** 索引项遍历 ******************************** //
                    for (int rowNo = rowIndex; rowNo < length; rowNo++) {
                        // 会话关闭，即退出
                        if (QuerySession.isClosed(session)) return null;

                        byte[] indexRow = indexRowArr.get(rowNo).getRecord();
                        // Updated per row, so a return on the limit saves the position of the last
                        // row handed to putTask; the next call restarts at that same row index.
                        splitPointer = new IndexSplitPointer(periodNo, pageCursor, rowNo);

                        HbaseShardSearchTask task = new HbaseShardSearchTask(splitPointer, this, taskCoordinator,
                                queryProgress, new HbaseQueryShard(rowSchema.getHTableType(), bizTab, indexRow, indexQuery.getIndexPosition()), timeScope, null, splitMediator);

                        // task已满，等待已提交任务执行完毕
                        if (taskCoordinator.putTask(task) == null) {
                            taskCoordinator.waitComplete();

                            if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
                                int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
                                log.info(queryId + "------>" + tabCode + " 表查询数据条数:" + tabGetCount + " 新查询时间段数:" + periodCount.size());
                                log.info(queryId + "------>索引查询返回数据条数:" + queryProgress.getAccumulateCount());

                                // 返回query查询结果
                                List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
                                List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
                                offset.setBiztabIndex(tabNo);
                                offset.setPointer(splitPointer);
                                offset.setPointerArr(pointerArrNew);
                                offset.setCursorArr(cursorArrNew);
                                offset.setIndexRecordMap(indexRecordMap);
                                offset.setIndexStartkeyMap(indexStartkeyMap);
                                log.debug(queryId + "------>IndexRecordMap keyset:" + indexRecordMap.keySet());
                                log.debug(queryId + "------>IndexStartkeyMap keyset:" + indexStartkeyMap.keySet());

                                return queryProgress;
                            }
                        }
                    }

                    //说明索引元素未取完，进行下一索引元素项遍历
                    if (nextIndexRow != null) {
                        pageCursor++;
                    } else {
                        break;
                    }
                }
            }
            // Waits for this table's remaining tasks before the final limit check.
            taskCoordinator.waitComplete();
            if (queryProgress.getAccumulateCount() >= hbaseCondition.getLimit()) {
                int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
                log.info(queryId + "------>" + tabCode + " 表查询数据条数:" + tabGetCount + " 新查询时间段数:" + periodCount.size());
                log.info(queryId + "------>索引查询返回数据条数:" + queryProgress.getAccumulateCount());

                // 返回query查询结果
                List<SplitPointer> pointerArrNew = taskCoordinator.getSplitPointerArr();
                List<SplitCursor> cursorArrNew = taskCoordinator.getSplitCursorArr();
                offset.setBiztabIndex(tabNo);
                // Pointer (-1, -1, -1) marks this table's walk as done: on resume the period loop
                // does not start and only the saved unfinished pointers are rerun.
                offset.setPointer(new IndexSplitPointer(-1, -1, -1));
                offset.setPointerArr(pointerArrNew);
                offset.setCursorArr(cursorArrNew);
                offset.setIndexRecordMap(indexRecordMap);
                offset.setIndexStartkeyMap(indexStartkeyMap);
                log.debug(queryId + "------>IndexRecordMap keyset:" + indexRecordMap.keySet());
                log.debug(queryId + "------>IndexStartkeyMap keyset:" + indexStartkeyMap.keySet());

                return queryProgress;
            }
            // Below the limit, the loop moves on to the next table with fresh maps.
            int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
            log.info(queryId + "------>" + tabCode + " 表查询数据条数:" + tabGetCount + " 新查询时间段数:" + periodCount.size());
        }// end of for

        // Reached only after the last table finishes below the limit; the accumulated rows are
        // returned as they are.
        offset.setCompleted(true);
        return queryProgress;
    }
}
