/*
 * Turns Solr documents into DataRecords. createRecord reads the table code, version and row key
 * from system fields, decodes the Base64 record body, and parses it into a field map through
 * createRecordMap. Table metadata (control message, columns, table config, charset and field
 * schema) is cached in instance fields and reloaded only when a record's table code differs from
 * the last one seen, so consecutive records of one table reuse it.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.common.condition.SolrAssistant;
import com.obnera.bdp.common.config.FieldAdapter;
import com.obnera.bdp.common.config.FieldConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.CtlVersion;
import com.obnera.bdp.common.control.DomainHelper;
import com.obnera.bdp.common.control.LineParser;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.RecordGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.util.Base64;

public class SolrRecordGenerator implements RecordGenerator<SolrDocument> {
	private static final Logger log = Logger.getLogger(SolrRecordGenerator.class);
	static String sysFieldComplex = SolrAssistant.SolrSysField.syscomplex_s.name();
	static String tabFieldComplex = SolrAssistant.SolrSysField.tabcomplex_st.name();
	protected AtomicInteger count = new AtomicInteger();
	private String tabCode = null;
	private CtlMsg ctlMsg = null;
	private List<String> columns = null; //丢弃字段不存在
	private TableConfig tabConfig = null;
	private String charset;
	private List<FieldConfig> fieldSchema;
	@Override
	public Map<String,String> createRecordMap(DataRecord record) throws Exception{
		// The cache check compares the table code only, so a later record of the same table with
		// another version reuses the control message loaded earlier.
		if (!record.getTabcode().equals(tabCode)) {
			tabCode = record.getTabcode();
			CtlVersion ctlVersion = VersionSwitcher.getCtlVersion(record.getVersion());
			ctlMsg = ctlVersion.getCtlMsg(tabCode);
			if (ctlMsg == null) {
				log.warn(new String(record.getRowkey())+"--->ctl version:"+record.getVersion());
				throw new HandleException("配置或数据有误");
			}
			columns = FieldAdapter.filterDiscardFields(ctlMsg);
			tabConfig = TableConfig.getTableConfig(tabCode);
			charset = tabConfig.getSolrTabConfig().getCharset();
			fieldSchema = ctlMsg.fieldSchema;
		}
    	Map<String,String> recordMap = new HashMap<String,String>();
    	// Fields are split from the raw bytes starting at offset 0, using the table's schema,
    	// separator and charset.
    	LineParser.splitLine(record.getRecord(), 0,
				fieldSchema, ctlMsg.fieldSep, recordMap, charset);
    	
    	//复合字段拼装
    	FieldAdapter.adaptComplexFieldValue(tabCode, recordMap, null);
    	
		return recordMap;
	}
	@Override
	public List<String> getColumns(DataRecord record) throws Exception {
		// Shares the cache with createRecordMap but reloads only the control message and columns,
		// not the table config, charset or schema. Whichever method first sees a new table code
		// fills the cache, and the other reuses it. Columns here are the control message heads
		// minus the discard list from SolrCategoryManager.
		if (!record.getTabcode().equals(tabCode)) {
			tabCode = record.getTabcode();
			CtlVersion ctlVersion = VersionSwitcher.getCtlVersion(record.getVersion());
			ctlMsg = ctlVersion.getCtlMsg(tabCode);
			if (ctlMsg == null) {
				log.warn(new String(record.getRowkey())+"--->ctl version:"+record.getVersion());
				throw new HandleException("配置或数据有误");
			}
			String[] discardFields = SolrCategoryManager.getDiscardFields(tabCode);
			if(discardFields!=null){
				 // The heads are copied before removal so the control message's own list is not
				 // altered; with no discard list, the heads list itself is returned.
				 columns = new ArrayList<String>(ctlMsg.heads);
					for(String f:discardFields){
						columns.remove(f);
					}
			}else{
				columns = ctlMsg.heads;
			}
			
		}
		return columns;
	}

	@Override
	public DataRecord createRecord(SolrDocument doc,String domain,
			ResultProgress queryProgress) throws Exception {
		//基础信息
		String[] sysFieldArr= ((String)doc
				.getFieldValue(sysFieldComplex)).split("_");
		String docId = (String)doc
				.getFieldValue(SolrAssistant.SolrSysField.id.name());
		DataRecord record = new DataRecord();
		record.setTabcode(sysFieldArr[1]);
		record.setRowkey(docId.getBytes());
		BizDomain tabDomain = DomainHelper.getDomain(record.getTabcode(), -1);
		if(tabDomain!=null)
			record.setDomain(tabDomain);
		
		//数据信息
		String v = (String) doc.getFieldValue(tabFieldComplex);
		// Without the data field no record is produced, and null is returned.
		if(v==null){
			return null;
		}
		byte[] complexValue = Base64.base64ToByteArray(v);
		//版本信息
		String ctlVersionId = sysFieldArr[2];
		record.setVersion(ctlVersionId);
		//记录构建
		record.setRecord(complexValue);
		Map<String,String> recordMap  = createRecordMap(record);
		record.setRecordMap(recordMap);
		return record;
	}

	@Override
	public CtlMsg getCtlMsg() {
		return ctlMsg;
	}

	@Override
	public TableConfig getTableConfig() {
		return tabConfig;
	}
	
	/**
	 * Decodes a fixed Base64 literal the way createRecord decodes the data field, and prints it in
	 * the platform default charset.
	 */
	public static void main(String[] args) throws Exception{
		String decodedStr2 = "MjAxNTAzMDYwMDAwMTF8MHw0NTI1MDB8MTAyNTAzfDV8NEMyMDMwMXw2NjI1QzY1MHw5NTU4OHw4NjE4NjYyNDEzMzM0fDB8fHx8REVMSVZSRA==";
		byte[] complexValue = Base64.base64ToByteArray(decodedStr2);
		System.out.println(new String(complexValue));
	}
	
}
