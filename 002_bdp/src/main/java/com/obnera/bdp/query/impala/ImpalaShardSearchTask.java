/*
 * Runs one split of an Impala query as a task. It takes a pooled connection for the table's
 * database and copies the table's filter condition. It adds day and minute compares for the time
 * scope, renders the result as the WHERE clause of a select over backquoted fields, and pages
 * through the rows with the search processor until the query limit is met. Progress is shared
 * through the result progress, whose accumulated count lowers what each page asks for. The
 * coordinator is told when the split starts, when it fails and when it completes. A failed page
 * returns a cursor so a later task can resume at that row offset.
 */
package com.obnera.bdp.query.impala;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.condition.assistant.CompareBuilder;
import com.obnera.bdp.query.model.QueryResultState;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitSearchTask;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class ImpalaShardSearchTask extends SplitSearchTask{

	private static final Logger log = Logger.getLogger(ImpalaShardSearchTask.class);
	
	ImpalaSearchProcessor searchProcessor;
	SplitTaskCoordinator taskCoordinator;
	ResultProgress queryProgress;
	CtlMsg tabMsg;
	TimeScope timeScope;
	/**
	 * Row offset to resume from; null means the split is read from offset 0.
	 */
	TableSplitCursor splitCursor;
	
	public ImpalaShardSearchTask(SplitPointer splitPointer,
							ImpalaSearchProcessor searchProcessor,
							SplitTaskCoordinator taskCoordinator, 
							ResultProgress queryProgress,
							CtlMsg tabMsg,
							TimeScope timeScope,
							TableSplitCursor splitCursor) {
		super(splitPointer,searchProcessor.recordHandler);
		this.searchProcessor = searchProcessor;
		this.taskCoordinator = taskCoordinator;
		this.queryProgress = queryProgress;
		this.tabMsg = tabMsg;
		this.timeScope = timeScope;
		this.splitCursor = splitCursor;
	}

	@Override
	public TaskResult call() throws Exception {
		ImpalaConnection impalaConn = null;
		try {
			// Paired with completeTask in the finally block, which runs on every exit path.
			taskCoordinator.incrementSplit();
			
			if(splitCursor != null) {
				log.debug(splitPointer + " splitStart:" + splitCursor.start);
			}
			ImpalaCondition impalaCondition = (ImpalaCondition) searchProcessor.recordHandler.conditionWrapper;
			//impala查询条件转换为impala的SQL
			TableConfig tabConfig = impalaCondition.getSearchCondition().getConfigMap().get(tabMsg);
			impalaConn = ImpalaSource.getConnection(tabConfig.getImpalaTabConfig().getDatabaseName());
			ImpalaFilterQuery indexQuery = impalaCondition.getSearchCondition().getImpalaFilterMap().get(tabMsg);
			ICompare condition = indexQuery.getCondition();
			// Time compares below are added to this clone rather than to the condition object held
			// in the filter map.
			condition = condition.clone();
			// A compound condition is extended in place; a single compare is wrapped so more
			// compares can be appended.
			Condition conditionTab = condition instanceof Condition
					? (Condition)condition
					: new Condition(condition);

			// Single-day scope: the day compare uses the date without dashes, and the minute
			// compare takes the first four characters of both start and end time.
			if (timeScope.getLowerDay().equals(timeScope.getUpperDay())) {
				conditionTab.add(CompareBuilder.buildCompare("day", Value.TYPE.TEXT, timeScope.getLowerDay().replace("-",""), Compare.Logic.equal));
				conditionTab.add(CompareBuilder.buildCompare("minute", Value.TYPE.TEXT, timeScope.getStartTime().substring(0,4), timeScope.getEndTime().substring(0,4), Compare.Logic.equal));
			} else {
				Calendar c = Calendar.getInstance();
				// The day after the scope's first instant, used to tell whether whole days lie
				// between the lower and upper day.
				c.setTimeInMillis((Long)timeScope.getScope().getFirst());
				c.add(Calendar.DAY_OF_MONTH, 1);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String dayMidStart = df.format(c.getTime());
				// The scope ends at "000000" on the day right after the lower day, so only the
				// lower day from the start minute onward is needed.
				if (dayMidStart.equals(timeScope.getUpperDay()) && "000000".equals(timeScope.getEndTime())) {
					conditionTab.add(CompareBuilder.buildCompare("day", Value.TYPE.TEXT, timeScope.getLowerDay().replace("-",""), Compare.Logic.equal));
					conditionTab.add(CompareBuilder.buildCompare("minute", Value.TYPE.TEXT, timeScope.getStartTime().substring(0,4), Compare.Logic.greaterEqual));
				} else {
					// Otherwise the range is an OR of the partial lower day, the partial upper day
					// and any whole days in between; for a scope over three days the middle day
					// matches the last branch.
					Condition timeCondition = new Condition(ICompare.Connector.or);
					Condition timeSegCondition = new Condition();
					timeSegCondition.add(CompareBuilder.buildCompare("day", Value.TYPE.TEXT, timeScope.getLowerDay().replace("-",""), Compare.Logic.equal));
					timeSegCondition.add(CompareBuilder.buildCompare("minute", Value.TYPE.TEXT, timeScope.getStartTime().substring(0,4), Compare.Logic.greaterEqual));
					timeCondition.add(timeSegCondition);
					// An end time of "000000" adds no branch for the upper day.
					if (!"000000".equals(timeScope.getEndTime())) {
						timeSegCondition = new Condition();
						timeSegCondition.add(CompareBuilder.buildCompare("day", Value.TYPE.TEXT, timeScope.getUpperDay().replace("-",""), Compare.Logic.equal));
						timeSegCondition.add(CompareBuilder.buildCompare("minute", Value.TYPE.TEXT, timeScope.getEndTime().substring(0,4), Compare.Logic.lessThan));
						timeCondition.add(timeSegCondition);
					}
					// Whole days exist only when the day after the lower day is still before the
					// upper day; the fixed yyyy-MM-dd form makes string order match date order.
					if (dayMidStart.compareTo(timeScope.getUpperDay()) < 0) {
						timeCondition.add(CompareBuilder.buildCompare("day", Value.TYPE.TEXT, dayMidStart.replace("-",""), timeScope.getUpperDay().replace("-",""), Compare.Logic.equal));
					}
					conditionTab.add(timeCondition);
				}
			}

			String sqlWhere = conditionTab.toImpalaSql(null);
			// Drops the first and last character of the rendered condition before it is placed
			// after where.
			sqlWhere = sqlWhere.substring(1);
			sqlWhere = sqlWhere.substring(0, sqlWhere.length()-1);

			//生成SQL
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select ");
			List<String> fields = indexQuery.getSelectFields();
			for(String field:fields){
				sqlBuilder.append("`").append(field).append("`");
				sqlBuilder.append(",");
			}
			// Removes the comma left after the last field.
			sqlBuilder.delete(sqlBuilder.length()-1, sqlBuilder.length());
			sqlBuilder.append(" from ");
			sqlBuilder.append(tabMsg.tableName);

			sqlBuilder.append(" where ").append(sqlWhere);
			String sql = sqlBuilder.toString();
			log.debug(taskCoordinator.queryId + "------>" + sql);

			int regionStart = 0;
			if(null != splitCursor) { regionStart = splitCursor.start; }
			// Rows still wanted for the whole query; for a limit of 100 with 40 already
			// accumulated this is 60.
			int regionLimit = impalaCondition.getLimit() - queryProgress.getAccumulateCount();

			// Each page asks for one row more than needed, starting at regionStart; with
			// regionLimit 60 from offset 0 it requests 61 rows.
			while (regionLimit > 0) {
				// 实际上多抓取1条数据，如果有实际多余1条的结果，则下次继续抓取，否则，抓取到表末尾
				QueryResultState resultState = searchProcessor.search(impalaConn, tabMsg, queryProgress, splitPointer, timeScope, sql, regionStart, regionLimit+1);
				if (resultState.docSize == -1) {// 底层查询出现异常
					// Returns a cursor at the offset reached inside this page, so a retry resumes
					// there instead of at the split's start.
					this.taskResult = new TaskResult(this.splitPointer, new TableSplitCursor(regionStart+resultState.docOffset));
					return this.taskResult;
				}
				else if (resultState.docSize > regionLimit) {
					// More rows came back than were wanted, so the next page starts after the
					// requested rows (at 61 in the example above). The wanted count is recomputed
					// from the shared progress, and the loop ends once that count reaches zero.
					regionStart = regionStart + regionLimit + 1;
					regionLimit = impalaCondition.getLimit() - queryProgress.getAccumulateCount();
				}
				else {
					// A short page means the table is exhausted; a null cursor marks the split as
					// finished.
					this.taskResult = new TaskResult(splitPointer, null);
					return this.taskResult;
				}
			}
			this.taskResult = new TaskResult(splitPointer, null);
			return this.taskResult;
		} catch (Exception e) {
			// Logs only while the error count returned by the coordinator is below 2; the
			// exception is rethrown either way.
			if(taskCoordinator.incrementError() < 2) {
				log.error(e.getMessage(),e);
			}
			throw e;
		} finally {
			try{
				taskCoordinator.completeTask(this);
			}catch(Exception e){
				log.error(queryProgress.getQueryId() + ":" + e.getMessage(),e);
			}finally{
				// The connection is closed even if completeTask throws.
				if(impalaConn != null){
					impalaConn.close();
				}
			}
		}	
	}
}
