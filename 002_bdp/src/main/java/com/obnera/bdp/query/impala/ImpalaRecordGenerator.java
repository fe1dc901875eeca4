/*
 * Builds data records from Impala result rows and supplies the per-table control data used to read
 * them. createRecord maps the requested field names to the current row's columns by position.
 * getColumns loads and caches the control message, non-discarded columns and table config for the
 * last table seen. createRecordMap and the two getters read that cache, so getColumns must run
 * first for them to reflect a record's table.
 */
package com.obnera.bdp.query.impala;

import com.obnera.bdp.common.config.FieldAdapter;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.CtlVersion;
import com.obnera.bdp.common.control.DomainHelper;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.search.RecordGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ImpalaRecordGenerator implements RecordGenerator<ResultSet>{
	private static final Logger log = Logger.getLogger(ImpalaRecordGenerator.class);
	protected AtomicInteger count = new AtomicInteger();
	/**
	 * Requested field names, in the same order as the query's selected columns.
	 */
	private List<String> fields;

	public ImpalaRecordGenerator(List<String> fields) {
		this.fields = fields;
	}

	private String tabCode = null;
	private CtlMsg ctlMsg = null;
	private List<String> columns = null;
	private TableConfig tabConfig = null;

	//创建数据记录键值对
	@Override
	public Map<String, String> createRecordMap(DataRecord record) throws Exception {		
		Map<String, String> recordMap = record.getRecordMap();
		//复合字段解析
		FieldAdapter.adaptComplexFieldValue(tabCode, recordMap, null);
		
		return recordMap;
	}

	//获取表控制信息中的字段集合
	@Override
	public List<String> getColumns(DataRecord record) throws Exception {
		// Reloads only when the table changes; the cached code starts null, so the first call
		// loads.
		if (!record.getTabcode().equals(tabCode)) {
			tabCode = record.getTabcode();
			CtlVersion ctlVersion = VersionSwitcher.getCtlVersion(record.getVersion());
			ctlMsg = ctlVersion.getCtlMsg(tabCode);

			if (ctlMsg == null) {
				log.warn(new String(record.getRowkey()) + "--->ctl version:" + record.getVersion());
				throw new HandleException("配置或数据有误");
			}

			columns = FieldAdapter.filterDiscardFields(ctlMsg);
			tabConfig = TableConfig.getTableConfig(tabCode);
		}
		
		return columns;
	}

	@Override
	public DataRecord createRecord(ResultSet result, String domain, ResultProgress queryProgress) throws Exception {
		// When the domain lookup returns null, the record is left without a domain.
		BizDomain tabDomain = DomainHelper.getDomain(domain, -1);
		DataRecord record = new DataRecord();
		if (tabDomain != null) {
			record.setDomain(tabDomain);
		}
		
		record.setTabcode(domain);
		record.setRowkey(null);
		String ctlVersionId = String.valueOf(CtlMsg.getLatestCtlVersion(domain).v);
		record.setVersion(ctlVersionId);
		record.setRecord(null);
		Map<String, String> recordMap = new HashMap<>();

		for (int i = 0; i < fields.size(); ++i) { // 遍历请求的字段名，并获得该字段对应的字段值		
			String field = fields.get(i);
			try {
				// JDBC columns count from 1, so with fields [a, b] field a takes column 1 and
				// field b takes column 2.
				recordMap.put(field, result.getString(i + 1));
			} catch (SQLException e) {
				// Logs which field and column failed before rethrowing.
				log.debug(domain + ":" + field + "[" + (i + 1) + "]");
				throw e;
			}			
		}
				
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

}
