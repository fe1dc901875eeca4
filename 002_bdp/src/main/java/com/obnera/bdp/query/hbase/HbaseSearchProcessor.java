/*
 * Base for HBase search processors: subclasses implement process, and search runs one query shard
 * against one table. search resolves the table when none is passed, then builds a Get or Scan
 * depending on whether the shard carries an identity or cell, an index row and position, or only a
 * segment. Each result goes through HbaseRecordGenerator, then RecordHandler filtering and
 * nextRecord. When the handler refuses a record, that record's row key is returned in
 * HSearchFeedback with the count of allowed records, so a caller can resume from it. The scanner
 * is closed in finally on every path.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.search.ISearchProcessor;
import com.obnera.bdp.query.search.RecordAllow;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.split.SplitPointer;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Query;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;

public abstract class HbaseSearchProcessor implements ISearchProcessor{
	protected final HRowSchema rowSchema;
	protected final RecordHandler recordHandler;
	protected final HbaseCondition hbaseCondition;
	protected final HTablePool htablePool;
	
	public HbaseSearchProcessor(final HRowSchema rowSchema, final RecordHandler recordHandler, HTablePool htablePool){
		this.rowSchema = rowSchema;
		this.recordHandler = recordHandler;
		// The handler's condition wrapper must be an HbaseCondition; any other type makes this
		// cast throw at construction.
		this.hbaseCondition = (HbaseCondition) recordHandler.conditionWrapper;
		this.htablePool = htablePool;
	}
	
	@Override
	public abstract ResultProgress process(int searchPosition) throws Exception;
	
	/**
	 * 查询流程
	 * 
	 * @param htable: 查询的hbase表，为空是由querySegment计算得出
	 * @param queryProgress: 记录查询进度及异常计数
	 * @param splitPointer: 分割点标识
	 * @param querySegment: 查询条件信息，包含需要查询的域和各种条件(user/cell)
	 * @param timeScope: 时间范围
	 * @param regionStartkey: 此region的开始rowkey
	 */
	public HSearchFeedback search(HTableInterface htable,
			ResultProgress queryProgress,
			SplitPointer splitPointer,
			HbaseQueryShard querySegment,
			TimeScope timeScope,
			byte[] regionStartkey) throws Exception{
		String domain = querySegment.getDomain().getCode();
		TabQueryGroup tabGroup = querySegment.getQueryGroup();
		// The table name is derived from the first day of the time scope, the htable type, and
		// either the group's config group or, without a group, the domain code.
		if(htable == null){
			String htableName = null;
			if(tabGroup != null){
				htableName = VersionSwitcher.getDataHtableName(timeScope.getScope().getFirst(), 
						tabGroup.getConfigGroup(), querySegment.getHtableType());
			}else{
				htableName = VersionSwitcher.getDataHtableName(timeScope.getScope().getFirst(), 
						querySegment.getDomain().getCode(), querySegment.getHtableType());
			}
			htable = htablePool.getHTable(htableName);
		}
		Scan scan = null;
		Get get = null;
		// Identity or cell conditions take the main scan; otherwise an index row with position
		// uses the index query, which may come back as a single-row Get; with neither, a segment
		// is required.
		if(querySegment.getIdentity() == null && querySegment.getCell() == null){
			if(querySegment.getIndexRow() != null && querySegment.getIndexPosition() != null ){
				Query query = rowSchema.buildIndexScan(this.hbaseCondition, querySegment, timeScope, regionStartkey);
				if(query instanceof Get){
					get = (Get) query;
				}else{
					scan = (Scan) query;
				}
			}else{
				if(querySegment.getSegment() == null){
					throw new HandleException("查询段错误");
				}
				scan = rowSchema.buildSegmentScan(this.hbaseCondition, querySegment, timeScope, regionStartkey);
			}
		}else{
			scan = rowSchema.buildMainScan(this.hbaseCondition, querySegment, timeScope, regionStartkey);
		}
		HTableScanner scanner = null;
		byte[] nextRow = null;
		int count = 0;
		try{
			if(get != null) {
				// A Get is wrapped with the row schema as well, while a Scan needs only the table.
				scanner = new HTableScanner(htable, get, rowSchema);
			} else {
				scanner = new HTableScanner(htable, scan);
			}
			Result result = null;
			// The generator is built for the lower day of the time scope, so row and value layouts
			// follow the scope's start date.
			HbaseRecordGenerator recordGenerator = rowSchema.createRecordGenerator(timeScope.getLowerDay());
			while ((result = scanner.next()) != null) {
				DataRecord record = recordGenerator.createRecord(result, domain, queryProgress);
				if (record == null) {
					queryProgress.getExceptionCount().incrementAndGet();
					continue;
				}else if(recordHandler.filterRecord(record, recordGenerator.getCtlMsg(), recordGenerator.getTableConfig(), tabGroup)){
					queryProgress.getExceptionCount().incrementAndGet();
					continue;
				}
				RecordAllow recordAllow = recordHandler.nextRecord(record, queryProgress, splitPointer);
				if(!recordAllow.getNextAllow()){
					// The refused record is not counted, and nextRow stays null when the scanner
					// simply runs out, which tells the caller the shard is finished.
					nextRow = record.getRowkey();
					break;
				}
				count++;
			}
			return new HSearchFeedback(nextRow, count);
		} finally {
			if(scanner != null){
				scanner.close();
			}
		}
	}
}
