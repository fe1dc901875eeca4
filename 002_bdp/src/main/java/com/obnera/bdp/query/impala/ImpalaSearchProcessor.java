/*
 * Base for Impala search processors: subclasses implement process, and search runs one page of a
 * table query and feeds each row to the record handler. The page is cut by ordering on the table's
 * time column and then applying limit and offset. Rows become records through an
 * ImpalaRecordGenerator. The returned state reports how many rows were passed and whether the
 * handler stopped early.
 */
package com.obnera.bdp.query.impala;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.config.TableConfigHelper;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResultState;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.ISearchProcessor;
import com.obnera.bdp.query.search.RecordAllow;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.split.SplitPointer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class ImpalaSearchProcessor implements ISearchProcessor {
	private static final Logger log = Logger.getLogger(ImpalaSearchProcessor.class);
	
	protected final RecordHandler recordHandler;
	protected final ImpalaCondition impalaCondition;

	public ImpalaSearchProcessor(RecordHandler recordHandler) {		
		this.recordHandler = recordHandler;
		// The handler must carry an ImpalaCondition, otherwise this cast throws.
		this.impalaCondition = (ImpalaCondition)recordHandler.conditionWrapper;
	}

	@Override
	abstract public ResultProgress process(int searchPosition) throws Exception;
	
	public QueryResultState search(ImpalaConnection impalaConn, 
			CtlMsg tabMsg, 
			ResultProgress queryProgress, 
			SplitPointer splitPointer, 
			TimeScope timeScope,
			String sql,
			long regionStart, 
			int regionLimit) throws Exception {

		SearchCondition searchCondition = recordHandler.conditionWrapper.getSearchCondition();
		TableConfig tabConfig = (TableConfig)searchCondition.getConfigMap().get(tabMsg);
		if (tabConfig == null) {
			throw new Exception("表配置未知：" + tabMsg);
		}
		
		String timeName = TableConfigHelper.getCtlColumn(tabMsg, tabConfig.getTimeColumns());
		
		StringBuilder sb = new StringBuilder();
		sb.append(sql);
		// Ordering on the time column keeps pages consistent between calls; with regionStart 2000
		// and regionLimit 1000 the query returns rows 2001 to 3000 in time order.
		sb.append(" order by "+timeName);
		sb.append(" limit "+regionLimit);
		sb.append(" offset "+regionStart);
		
		ResultSet rs = impalaConn.executeQuery(sb.toString());
		try {
			List<String> fields = ((ImpalaFilterQuery)searchCondition.getImpalaFilterMap().get(tabMsg)).getSelectFields();
			ImpalaRecordGenerator recordGenerator = new ImpalaRecordGenerator(fields);

			int docOffset = 0;

			while (rs.next()) {
				DataRecord record = recordGenerator.createRecord(rs, tabMsg.tableCode, queryProgress);

				if (record == null) { // 为空时，处理下一行
					queryProgress.getExceptionCount().incrementAndGet();
					docOffset++;
					continue;
				}               

				RecordAllow recordAllow = recordHandler.nextRecord(record, queryProgress, splitPointer);
				// When the handler refuses a record, the page stops with -1 and the count of rows
				// before it, so three rows with the third refused give (-1, 2).
				if(!recordAllow.getNextAllow()){
					return new QueryResultState(-1, docOffset);
				}

				docOffset++;
			}
			return new QueryResultState(docOffset, docOffset);
		}
		catch(SQLException e) {
			// Column names are logged to help match the requested fields to the result columns
			// before the error is rethrown.
			ResultSetMetaData mrs = rs.getMetaData();
			
			int columnCount = mrs.getColumnCount();
			for(int n=1;n<=columnCount;n++) {
				log.debug(mrs.getColumnName(n));
			}
			
			throw e;
		}
		finally {
			if(rs != null) {
				rs.close();
			}
		}
	}

}
