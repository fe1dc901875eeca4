/*
 * Turns a search condition into Spark SQL and runs it table by table and time period by time
 * period, collecting rows through RecordHandler until the row limit is reached. Each period must
 * fall within one day and is widened to 5-minute partition edges. Each page requests one extra row
 * to detect whether a next page exists. When the limit is hit, the table, period and next start
 * row are saved in SparkQueryOffset, so the next call to process with the same search position
 * continues from there. It returns null when the session is closed.
 */
package com.obnera.bdp.query.spark;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.config.TableConfigHelper;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.condition.assistant.CompareBuilder;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.ISearchProcessor;
import com.obnera.bdp.query.search.RecordAllow;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;

import java.util.List;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.log4j.Logger;

/**
 * spark查询条件构造与查询处理
 * 分表或分区错开处理
 *
 */
public class SparkSearchProcessor implements ISearchProcessor {
	private static final Logger log = Logger.getLogger(SparkSearchProcessor.class);

	protected final RecordHandler recordHandler;
	protected final SparkCondition sparkCondition;
	
	public SparkSearchProcessor(RecordHandler recordHandler){
		this.recordHandler = recordHandler;
		this.sparkCondition = (SparkCondition)recordHandler.conditionWrapper;
	}
	
	@Override
	public ResultProgress process(int searchPosition) throws Exception {
		
		//break退出循环，return直接退出
		QuerySession session = recordHandler.session;
		String queryId = session.getQueryid();
		// On the first call there is no offset, so a new one starts at table 0, period 0 and row
		// 0.
		SparkQueryOffset offset = (SparkQueryOffset) session.getOffset(searchPosition);
		if(offset == null) {
			offset = new SparkQueryOffset();
			session.setOffset(searchPosition, offset);
		}
		SearchCondition searchCondition = sparkCondition.getSearchCondition();
		long startTime = searchCondition.getStarttime().getTime();
		long endTime = searchCondition.getEndtime().getTime();
		ResultProgress queryProgress = new ResultProgress(queryId);
		
		int biztabIndex = offset.getBiztabIndex();
		for (int n = biztabIndex; n < searchCondition.getTabmsgs().size(); n++) {
			if(QuerySession.isClosed(session)){
				return null;//提前结束查询或返回
			}
			CtlMsg ctlMsg = searchCondition.getTabmsgs().get(n);
			TableConfig tabConfig = (TableConfig)sparkCondition.getSearchCondition().getConfigMap().get(ctlMsg);

			if(tabConfig == null) {
				throw new Exception("表配置未知："+ctlMsg);
			}
			
			//日表用到的分钟
			String timeName = TableConfigHelper.getCtlColumn(ctlMsg, tabConfig.getTimeColumns());
			String tabCode = ctlMsg.tableCode;
			
			int beforeAccumulateCount = queryProgress.getAccumulateCount();
			long periodStartTime = 0;
			long periodEndTime = 0;
			// Only the table where the last call stopped resumes at its saved period; every later
			// table starts at period 0.
			int periodIndex = (n > biztabIndex) ? 0 : offset.getPeriodIndex();
			// Stops once a period ends at or after endTime; widening the last period to a
			// partition edge also ends the loop.
			for (int i = periodIndex; periodEndTime < endTime; i++) {
				//注意break影响规则
				if(QuerySession.isClosed(session)){
					return null;//提前结束，从offset开始再调用查询方法
				}
				Pair<Long,Long> timePair = TimeScope.getControlledTimePeriod(ClusterConstant.CONTROL_POINT, startTime, endTime, i, tabConfig.getSparkTabConfig().getQueryPeriod());//period毫秒数
				//query时间范围，按5分钟分区对齐
				if(timePair.getFirst() < startTime){
					// Aligns to 5-minute (300000 ms) partitions. For example, startTime 450000
					// gives 300000, and endTime 720000 gives (2+1)×300000 = 900000; an endTime
					// exactly on an edge still moves up one partition.
					long partitionStart = startTime / 300000L*300000L;
					periodStartTime = partitionStart;
				}else{
					periodStartTime = timePair.getFirst();
				}
				if(timePair.getSecond() > endTime){
					long partitionEnd = (endTime / 300000L+1)*300000L;
					periodEndTime = partitionEnd;
				}else{
					periodEndTime = timePair.getSecond();
				}
				
				TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);
				//毫秒分区用
				timeScope.getScope().setFirst(timePair.getFirst() < startTime ? startTime : timePair.getFirst());//要在timeScope使用period前设置好
				timeScope.getScope().setSecond(timePair.getSecond() > endTime ? endTime : timePair.getSecond());
				
				log.debug(queryId+"------>"+tabCode+timeScope.toDayScopeString());
				
				//1、条件构造带入时间（天、分钟、timeName）
				//组装提交条件
				ICompare condition = sparkCondition.getSearchCondition().getCondition().clone();
				//clone避免提交处理改变原有数据
				Condition conditionTab = (condition instanceof Condition) ?
						(Condition) condition : new Condition(new ICompare[]{condition});
				//带入时间
				conditionTab.add(CompareBuilder.buildCompare(timeName, Value.TYPE.TEXT, 
						String.valueOf(startTime), String.valueOf(endTime), Compare.Logic.equal));//时间精确，分区让hive自行
				// A period that crosses a day boundary is rejected, because the day filter takes a
				// single value.
				if(!timeScope.getLowerDay().equals(timeScope.getUpperDay())){//秒表查询天表合并为一天的数据处理
					throw new Exception("spark查询配置有误：时间粒度");
				}
				conditionTab.add(CompareBuilder.buildCompare("day", Value.TYPE.TEXT, 
						timeScope.getLowerDay().replace("-", ""), Compare.Logic.equal));
				conditionTab.add(CompareBuilder.buildCompare("minute", Value.TYPE.TEXT, 
						timeScope.getStartTime().substring(0, 4), timeScope.getEndTime().substring(0, 4), Compare.Logic.equal));//分钟内进一步过滤
				
				//组合spark sql
				String sqlWhere = conditionTab.toDBSql(null);
				StringBuilder sqlBuilder = new StringBuilder();
				sqlBuilder.append("select ");
				List<String> fields = ((SparkFilterQuery)sparkCondition.getSearchCondition().getSparkFilterMap().get(ctlMsg)).getSelectFields();
				for(String field : fields) {
					sqlBuilder.append(field).append(",");
				}
				// Removes the trailing comma. With an empty field list, it removes the space after
				// "select" instead.
				sqlBuilder.delete(sqlBuilder.length()-1, sqlBuilder.length());
				sqlBuilder.append(" from ");
				sqlBuilder.append(ctlMsg.tableName);
				sqlBuilder.append(" where ").append(sqlWhere);;
				
				String sql = sqlBuilder.toString();
				log.debug(queryId+"------>"+sql);
				
				//submit query
				long regionStart = 0;//分页起始行
				int regionLimit = 0;
				// This is true only for the first period visited in the first table, which is
				// where the last call stopped. There, paging resumes at the saved start row, or
				// the period is skipped when there was no next page and the command being answered
				// is MSG_GETDATA.
				if((n <= biztabIndex) && (i <= periodIndex)){
					if(!offset.getRegionNext() && (recordHandler.replyWorker.getCallCommand() == Command.MSG_GETDATA)){
						continue;//上次中断的分区没有下页，跳到下一个分区
					}
					regionStart = offset.getRegionStart();//从上次中断的位置继续
				}
				// Example: limit 100 with 40 rows already collected gives regionLimit 60, and 61
				// rows are requested.
				regionLimit = sparkCondition.getLimit() - queryProgress.getAccumulateCount();
				while(regionLimit > 0){
					QueryResult<DataRecord> queryResult = SparkAdapter.getInstance().submitQuery(ctlMsg, timeScope,sql, regionStart, regionLimit+1);
					if (queryResult.getError() != null) {
						throw queryResult.getError();
					}
					List<DataRecord> rows = queryResult.getRows();

					//多返一条，用于是否有下页标识
					for (DataRecord record : rows) {
						RecordAllow recordAllow = recordHandler.nextRecord(record, queryProgress, null);
						if(!recordAllow.getNextAllow()) {
							break;
						}
					}

					//result processor
					if(queryProgress.getAccumulateCount() >= sparkCondition.getLimit()){//已达limit，记录分页标识
						int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
						//命令日志可以看到，批量数据日志可以关闭显示
						log.info(queryId +"------>"+tabCode+ " 表查询数据条数:"+tabGetCount);
						log.info(queryId +"------>spark查询返回数据条数:"+ queryProgress.getAccumulateCount());
						offset.setBiztabIndex(n);
						offset.setPeriodIndex(i);//当前时间是已拿到但没包含
						offset.setRegionNext(rows.size() > regionLimit);
						offset.setRegionStart(regionStart + regionLimit);
						return queryProgress;//直接返回
					} else {
						if(rows.size() > regionLimit) {//多返回一条则取下页
							// Example: 61 rows at start 0 were all passed to RecordHandler, so the
							// next page starts at 61; then regionLimit is recalculated from the
							// new total.
							regionStart = regionStart + regionLimit + 1;//跳过前后两页重复的数据
							regionLimit = sparkCondition.getLimit() - queryProgress.getAccumulateCount();
						} else {//当前分区已完成或没有数据，再取下一个分区查询
							break;
						}
					}
				}
			}
			int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
			//命令日志可以看到，批量数据日志可以关闭显示
			log.info(queryId +"------>"+tabCode+ " 表查询数据条数:"+tabGetCount);
		}
		//结束标识
		offset.setCompleted(true);
		return queryProgress;
	}
}
