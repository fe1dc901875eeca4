/*
 * Base split handler that takes records one at a time, counts them against the query limit,
 * buffers them in the progress object and ships each full batch to the reply worker. Split start
 * and completion hooks do nothing here; subclasses add locking or ordering around nextRecord. The
 * returned RecordAllow tells the search loop whether to keep reading.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.reply.Reply;
import com.obnera.bdp.query.reply.ReplyWorker;
import com.obnera.bdp.query.search.split.SplitHandler;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitSearchTask;

import java.util.ArrayList;

public class RecordHandler implements SplitHandler {

	public final SearchConditionWrapper conditionWrapper;
	public final ReplyWorker replyWorker;
	public final RecordFilter recordFilter;
	public final QuerySession session;

	public RecordHandler(SearchConditionWrapper conditionWrapper, ReplyWorker replyWorker, RecordFilter recordFilter,
			QuerySession session) {
		this.conditionWrapper = conditionWrapper;
		this.replyWorker = replyWorker;
		this.recordFilter = recordFilter;
		this.session = session;
	}

	@Override
	public void nextSplit(SplitSearchTask task, SplitPointer splitPointer) throws Exception {
	}

	@Override
	public void completeSplit(SplitSearchTask task, SplitPointer splitPointer) throws Exception {
	}

	public RecordAllow nextRecord(DataRecord record, ResultProgress queryProgress, SplitPointer splitPointer)
			throws Exception {
		if (QuerySession.isClosed(session)) {
			return new RecordAllow(false);
		}

		queryProgress.increment(1);
		// Increments first and undoes it when over the limit, so the count never stays above it.
		// Example: limit 100, count 100: the next record makes 101, is rolled back to 100, is not
		// buffered, and reading stops.
		if (queryProgress.getAccumulateCount() > conditionWrapper.getLimit()) {
			// 超过限制数据量
			queryProgress.decrement(1);

			return new RecordAllow(false);// false，不再读取数据
		}

		queryProgress.addRecord(record);
		// Batches go out only when a worker is present; without one, records keep accumulating in
		// the progress list.
		if (replyWorker != null && queryProgress.sizeRecord() >= QueryConstant.exchangeSize) {
			// 达到交换数据阀值，触发交换数据
			Reply reply = new Reply(queryProgress.getQueryId(), Command.MSG_GETDATA_REP);
			reply.setConditionWrapper(conditionWrapper);
			reply.setRecordLst(queryProgress.getRecordLst());
			replyWorker.executeReply(reply);

			// A fresh list is installed instead of clearing the old one, because the reply just
			// sent still holds the old list.
			queryProgress.setRecordLst(new ArrayList<DataRecord>()); // 设置新的RecordLst
		}

		return new RecordAllow(true);// true，允许继续读取数据
	}

	public boolean filterRecord(DataRecord record, CtlMsg ctlMsg, TableConfig tabConfig, TabQueryGroup tabGroup)
			throws Exception {
		if (recordFilter != null) {
			return recordFilter.filterRecord(record, ctlMsg, tabConfig, tabGroup);
		}
		// With no filter configured, every record gets false.
		return false;
	}
}
