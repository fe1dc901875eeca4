/*
 * Turns HBase scan results into DataRecord objects whose complex-column value is parsed into a
 * field map. createRecord reads the table code and control version from the row key, takes the
 * complex column value, then calls createRecordMap to split it into named fields. createRecordMap
 * and getColumns share cached fields (table code, control message, column heads, table config,
 * charset, field schema) that are reloaded only when the table code changes. getCtlMsg and
 * getTableConfig therefore describe the most recently handled table. The row and value layouts are
 * fixed at construction from the schema and date.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.config.FieldAdapter;
import com.obnera.bdp.common.config.FieldConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.CtlVersion;
import com.obnera.bdp.common.control.DomainHelper;
import com.obnera.bdp.common.control.HRowVersion;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.control.HValueVersion;
import com.obnera.bdp.common.control.LineParser;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.RecordGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.hbase.client.Result;
import org.apache.log4j.Logger;

public class HbaseRecordGenerator implements RecordGenerator<Result>{
	private static final Logger log = Logger.getLogger(HbaseRecordGenerator.class);
	static byte[] fmComplex = ClusterConstant.COMPLEX_FAMILY_BYTES;
	static byte[] qfComplex = ClusterConstant.COMPLEX_COLUMN_BYTES;
	protected AtomicInteger count = new AtomicInteger();
	private HTableType htableType;
	private HRowVersion rowVersion;
	private HValueVersion valueVersion;
	
	/**
	 * The date picks the row-key layout and value layout versions, so one generator must only be
	 * used for rows written under those versions.
	 */
	public HbaseRecordGenerator(HRowSchema rowSchema, String date){
		this.htableType = rowSchema.getHTableType();
		this.rowVersion = rowSchema.getHRowVersion(date);
		this.valueVersion = rowSchema.getHValueVersion(date);
	}
	
	private String tabCode = null;
	private CtlMsg ctlMsg = null;
	private List<String> columns = null;
	private TableConfig tabConfig = null;
	private String charset;
	private List<FieldConfig> fieldSchema;
	
	@Override
	public Map<String, String> createRecordMap(DataRecord record)
			throws Exception {
		// The cache is reloaded only when the table code differs from the previous call; tabCode
		// starts null, so the first record always loads it. Consecutive records of one table skip
		// the control-version lookup.
		if(!record.getTabcode().equals(this.tabCode)){
			tabCode = record.getTabcode();
			CtlVersion ctlVersion = VersionSwitcher.getCtlVersion(record.getVersion());
			ctlMsg = ctlVersion.getCtlMsg(tabCode);
			if(ctlMsg == null){
				log.warn(rowVersion.toString(record.getRowkey()) + "--->ctl version:" + record.getVersion());
				// A table code without a control message in the record's version fails the whole
				// record instead of yielding a partial map.
				throw new HandleException("配置或数据有误");
			}
			columns = ctlMsg.heads;
			tabConfig = TableConfig.getTableConfig(tabCode);
			charset = htableType.getHbaseTableConfig(tabConfig).getCharset();
			fieldSchema = ctlMsg.fieldSchema;
		}
		// The value version computes where the delimited fields begin inside the stored value,
		// given the row-key layout length; parsing starts there, not at zero.
		int offset = valueVersion.getRecordOffset(record.getRecord(), 0, rowVersion.length());
		Map<String, String> recordMap = new HashMap<>();
		// Fields are split with the table's separator and decoded in the table's charset, filling
		// recordMap keyed by the field schema.
		LineParser.splitLine(record.getRecord(), offset, fieldSchema, ctlMsg.fieldSep, recordMap, charset);
		FieldAdapter.adaptComplexFieldValue(tabCode, recordMap, null);
		return recordMap;
	}

	@Override
	public List<String> getColumns(DataRecord data) throws Exception {
		// Unlike createRecordMap, this refresh updates only the control message and column heads,
		// leaving table config, charset and field schema as they were.
		if(!data.getTabcode().equals(this.tabCode)){
			tabCode = data.getTabcode();
			CtlVersion ctlVersion = VersionSwitcher.getCtlVersion(data.getVersion());
			ctlMsg = ctlVersion.getCtlMsg(tabCode);
			if(ctlMsg == null){
				log.warn(rowVersion.toString(data.getRowkey()) + "--->ctl version:" + data.getVersion());
				throw new HandleException("配置或数据有误");
			}
			columns = ctlMsg.heads;
		}
		return columns;
	}

	@Override
	public DataRecord createRecord(Result result, String domain, ResultProgress queryProgress) throws Exception{
		DataRecord record = new DataRecord();
		byte[] row = result.getRow();
		// Both the table code and, below, the control version are read from the row key at offset
		// 0 through the same row layout.
		record.setTabcode(rowVersion.getTabCode(row, 0));
		record.setRowkey(row);
		BizDomain tabDomain = DomainHelper.getDomain(record.getTabcode(), -1);
		// The domain is set only when one is configured for the table code.
		if(tabDomain!= null){
			record.setDomain(tabDomain);
		}
		byte[] complexValue = result.getValue(fmComplex, qfComplex);
		// A null from this method is counted by search as exception data and skipped, so no
		// exception is raised for rows without the complex column.
		if(complexValue == null){
			//没有复合列值的行不生成记录，由调用方计为异常数据
			return null;
		}
		String ctlVersionId = rowVersion.getCtlVersion(record.getRowkey(), 0);
		record.setVersion(ctlVersionId);
		record.setRecord(complexValue);
		
		Map<String, String> recordMap = createRecordMap(record);
		record.setRecordMap(recordMap);
		return record;
	}

	/**
	 * Returns the control message of the last table code handled, so it matches a record only when
	 * read right after that record's createRecord call, as search does.
	 */
	@Override
	public CtlMsg getCtlMsg() {
		return ctlMsg;
	}

	@Override
	public TableConfig getTableConfig() {
		return tabConfig;
	}

}
