/*
 * A callable task that searches one index period. It counts itself with the coordinator and opens
 * the index table named from the start of its time scope. It then delegates to
 * IndexItemSimpleSearcher with its pointer, period, scope, query and start key. Whatever the
 * outcome, the table is closed and the task is reported complete in finally. Errors are logged
 * sparingly and rethrown to the caller's Future.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.common.control.HBaseSource;
import com.obnera.bdp.query.search.split.SplitHandler;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitSearchTask;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;

public class IndexItemSearchTask extends SplitSearchTask {
	private static final Logger log = Logger.getLogger(IndexItemSearchTask.class);
	private SplitTaskCoordinator taskCoordinator;
	private String timePeriod;
	private TimeScope timeScope;
	private HbaseIndexQuery indexQuery;
	private byte[] indexStartkey;
	 
	public IndexItemSearchTask(SplitPointer splitPointer, SplitTaskCoordinator taskCoordinator, String timePeriod, TimeScope timeScope, HbaseIndexQuery indexQuery, byte[] indexStartkey,
			SplitHandler splitHandler) {
		super(splitPointer, splitHandler);
		this.taskCoordinator = taskCoordinator;
		this.timePeriod = timePeriod;
		this.timeScope = timeScope;
		this.indexQuery = indexQuery;
		this.indexStartkey = indexStartkey;
	}

	@Override
	public TaskResult call() throws Exception {
		HTableInterface htable = null;
		try {
			taskCoordinator.incrementSplit();
			// The table name depends only on the first time of the scope, so a scope is expected
			// to fall within one table.
			String htableName = VersionSwitcher.getIndexHtableName(timeScope.getScope().getFirst());
			htable = HBaseSource.getHConnection().getTable(htableName);
			
			IndexItemSimpleSearcher itemSearcher = new IndexItemSimpleSearcher(taskCoordinator.queryId, htable);
			// The pointer must be an IndexItemPointer, or the cast throws ClassCastException.
			return itemSearcher.searchIndexItem((IndexItemPointer)splitPointer, timePeriod, timeScope, indexQuery, indexStartkey);
		} catch (Exception e) {
			// Logs only while the error count returned by the coordinator is below 2. The
			// exception is rethrown either way.
			if (!(taskCoordinator.incrementError() >= 2)) { //只输出首次错误，避免日志刷屏
				log.error(e.getMessage(), e);
			}
			throw e;
		} finally {
			// A failure to close is only logged, so completeTask below still runs.
			try {
				if (htable != null) {
					htable.close();
				}
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
			}
			
			try {
				// Runs after success or failure alike. An exception from it is logged and not
				// thrown, so it never hides the task's own result or error.
				taskCoordinator.completeTask(this);
			} catch (Exception e) {
				log.error(taskCoordinator.queryId + ":" + e.getMessage(), e);
			}
		}
	}

}
