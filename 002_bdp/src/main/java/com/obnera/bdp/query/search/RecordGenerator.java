/*
 * Turns a source row of type T into a DataRecord for a record URI and progress, and turns records
 * back into a field map or column list; it also exposes its control message and table
 * configuration.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ResultProgress;

import java.util.List;
import java.util.Map;

public interface RecordGenerator<T> {
	
	public Map<String, String>  		createRecordMap(DataRecord record) throws Exception;
	
	public List<String> 				getColumns(DataRecord record) throws Exception;
	
	public DataRecord 					createRecord(T source, String recordUri, ResultProgress queryProgress) throws Exception;
	
	public CtlMsg 						getCtlMsg();
	
	public TableConfig 					getTableConfig();
}
