/*
 * Runs one split of an HBase search as a callable task. It opens the data table picked from the
 * shard's group or domain, the start of the time scope and the table type, then hands the scan to
 * HbaseSearchProcessor and wraps the outcome in a TaskResult. If the processor reports a next row,
 * that row becomes a cursor so a later task can resume the split; otherwise the split is finished.
 * The shared SplitTaskCoordinator is told when the split starts and when an error occurs, and it
 * is always told when the task ends.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.control.HBaseSource;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.split.SplitMediator;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitSearchTask;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;

/**
 * 根据group、shard、region范围检索
 *
 */
public class HbaseShardSearchTask extends SplitSearchTask {
	private static final Logger log = Logger.getLogger(HbaseShardSearchTask.class);

	HbaseSearchProcessor searchProcessor;
	
	SplitTaskCoordinator taskCoordinator;
	
	ResultProgress queryProgress;
	HbaseQueryShard querySegment;
	TimeScope timeScope;
	
	/**
	 * Resume position for this split. When it is null, the search starts from the range the row
	 * schema computes; otherwise its nextRow is passed as the start key.
	 */
	HRegionSplitCursor splitCursor;
	
	SplitMediator splitMediator;
	
	public HbaseShardSearchTask(SplitPointer splitPointer, HbaseSearchProcessor searchProcessor,
			SplitTaskCoordinator taskCoordinator, ResultProgress queryProgress, HbaseQueryShard querySegment,
			TimeScope timeScope, HRegionSplitCursor splitCursor) {
		super(splitPointer, searchProcessor.recordHandler);
		this.searchProcessor = searchProcessor;
		this.taskCoordinator = taskCoordinator;
		this.queryProgress = queryProgress;
		this.querySegment = querySegment;
		this.timeScope = timeScope;
		this.splitCursor = splitCursor;
	}
	
	public HbaseShardSearchTask(SplitPointer splitPointer, HbaseSearchProcessor searchProcessor,
			SplitTaskCoordinator taskCoordinator, ResultProgress queryProgress, HbaseQueryShard querySegment,
			TimeScope timeScope, HRegionSplitCursor splitCursor, SplitMediator splitMediator) {
		this(splitPointer, searchProcessor, taskCoordinator, queryProgress, querySegment, timeScope,
				splitCursor);
		// Only this constructor sets the mediator; tasks built with the shorter constructor return
		// null from getSplitMediator.
		this.splitMediator = splitMediator;
	}

	@Override
	public TaskResult call() throws Exception {
		HTableInterface htable = null;
		try {
			// Counted before any lookup that can throw. The finally block below always calls
			// completeTask, including when table lookup or the search fails.
			taskCoordinator.incrementSplit();
			
            if (splitCursor != null)		    	
                log.debug(splitPointer + " splitStartkey:" + searchProcessor.rowSchema.getHRowVersion(splitCursor.nextRow).toString(splitCursor.nextRow));
            
        	String htableName = null;
			
        	// A query group's config group takes precedence over the domain code when the table
        	// name is built. Both paths key the name on the first timestamp of the time scope.
        	if (querySegment.getQueryGroup() != null) {
				htableName = VersionSwitcher.getDataHtableName(timeScope.getScope().getFirst(), querySegment.getQueryGroup().getConfigGroup(), querySegment.getHtableType());
        	} else {
				htableName = VersionSwitcher.getDataHtableName(timeScope.getScope().getFirst(), querySegment.getDomain().getCode(), querySegment.getHtableType());
        	}

			htable = HBaseSource.getHConnection().getTable(htableName);
				
			// The cursor's row is forwarded only when resuming; a null start row lets the
			// processor derive the start from the shard and time scope.
			HSearchFeedback feedback = searchProcessor.search(htable, queryProgress, splitPointer, querySegment, timeScope, 
					splitCursor != null ? splitCursor.nextRow : null);
			if (feedback.getNextRow() != null) {
				// The next row is wrapped in a fresh cursor so the coordinator can schedule a
				// follow-up task for the rest of this split. taskResult is the inherited field.
				taskResult = new TaskResult(splitPointer, new HRegionSplitCursor(feedback.getNextRow()));
				printProgress(feedback);
				return taskResult;
			} else {
				taskResult = new TaskResult(splitPointer, null);
				printProgress(feedback);
				return taskResult;
			}
		} catch (Exception e) {
			// The exception is swallowed and call falls through to return null instead of a
			// TaskResult. It is logged only while incrementError returns a value below 2.
			if (taskCoordinator.incrementError() < 2)
				log.error(queryProgress.getQueryId() + "------>" + splitPointer + ":" + e.getMessage(), e);
		} finally {
			// Each cleanup step has its own try, so a failing close cannot skip completeTask.
			try {
				if (htable != null)
					htable.close();
			} catch (Exception e2) {
				log.warn(e2.getMessage(), e2);
			}
			try {
                taskCoordinator.completeTask(this);
			} catch (Exception e2) {
				log.error(queryProgress.getQueryId()+":"+e2.getMessage(), e2);
			}
		}
        // Reached only after an exception; both success paths return from inside the try.
        return null;
	}
	
	public SplitMediator getSplitMediator() {
		return splitMediator;
	}
	
	private void printProgress(HSearchFeedback feedback) {
		TaskType taskType = searchProcessor.hbaseCondition.getParam().getTasktype();
		// Nothing is logged for an empty result or when the task type declines to print this
		// shard.
		if (feedback.getCount() > 0 && taskType.printShard(querySegment)) {
			StringBuilder sb = new StringBuilder(100);
			sb.append(queryProgress.getQueryId()).append("------>");
			sb.append(querySegment.getQueryGroup() != null ? querySegment.getQueryGroup().getTabString() : querySegment.getDomain());
			sb.append(timeScope.toDayScopeString());
			// The label prefers the identity, then the cell, and falls back to the split pointer.
			if (querySegment.getIdentity() != null)
				sb.append(" ").append(querySegment.getIdentity());
			else if (querySegment.getCell() != null)
				sb.append(" ").append(querySegment.getCell());
			else 
				sb.append(" ").append(splitPointer);
			// Prints the query-wide accumulated count from queryProgress, not feedback.getCount()
			// for this split.
			sb.append(" 查询数据条数:").append(queryProgress.getAccumulateCount());
			log.debug(sb.toString());
		}
	}
}
