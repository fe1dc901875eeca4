/*
 * Keeps the processor's page cache in step with its shard tasks. Before each task runs, the page
 * (period, page) of its pointer is put into the shared map if missing, and a per-page task count
 * is raised. After each task, the page is dropped when the task returned no result, or when the
 * page's last counted task finished with no cursor left. Pages with a task that still holds a
 * cursor stay cached for the rerun.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.query.hbase.HbaseShardSearchTask;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitSearchTask;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IndexSplitSearchHook implements SplitTaskCoordinator.SplitSearchHook {
    /**
     * Number of started tasks per page that have not yet finished without a cursor.
     */
    private ConcurrentMap<SplitPointer, AtomicInteger> pointerCountMap;
    private ConcurrentMap<SplitPointer, List<DataRecord>> indexRecordMap;

    public IndexSplitSearchHook(ConcurrentMap<SplitPointer, List<DataRecord>> indexRecordMap) {
        this.pointerCountMap = new ConcurrentHashMap<SplitPointer, AtomicInteger>();
        this.indexRecordMap = indexRecordMap;
    }

    @Override
    public void beforeExecute(SplitSearchTask task) {
        HbaseShardSearchTask shardTask = (HbaseShardSearchTask) task;
        IndexSplitPointer splitPointer = (IndexSplitPointer) shardTask.getSplitPointer();
        IndexSplitMediator splitMediator = (IndexSplitMediator) shardTask.getSplitMediator();
        IndexItemPointer itemPointer = new IndexItemPointer(splitPointer.periodIndex, splitPointer.pageIndex);
        // The mediator's list is read only when the page is missing, for example after an earlier
        // removal.
        if(!indexRecordMap.containsKey(itemPointer)) {
            indexRecordMap.put(itemPointer, splitMediator.indexRecords);
        }
        AtomicInteger count = pointerCountMap.get(itemPointer);
        if(count == null) {
            pointerCountMap.put(itemPointer, new AtomicInteger(1));
        } else {
            count.incrementAndGet();
        }
    }

    @Override
    public void afterExecute(SplitSearchTask task) {
        HbaseShardSearchTask shardTask = (HbaseShardSearchTask) task;
        IndexSplitPointer splitPointer = (IndexSplitPointer) shardTask.getSplitPointer();
        IndexItemPointer itemPointer = new IndexItemPointer(splitPointer.periodIndex, splitPointer.pageIndex);
        // A null result drops the page and its count at once, whatever other counted tasks of that
        // page remain.
        if(shardTask.getTaskResult() == null) {
            pointerCountMap.remove(itemPointer);
            indexRecordMap.remove(itemPointer);
        } else {
            AtomicInteger count = pointerCountMap.get(itemPointer);
            // Example: three rows of page (0, 2) run, so the count is 3; two finish with no
            // cursor, leaving 1; the third returns a cursor, so the count stays 1 and the page
            // remains cached for the next call's rerun.
            if(count != null && shardTask.getTaskResult().splitCursor == null && count.decrementAndGet() == 0) {
                pointerCountMap.remove(itemPointer);
                indexRecordMap.remove(itemPointer);
            }
        }
    }
}
