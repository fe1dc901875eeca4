/*
 * Record filter that decides by one field packed into the rowkey alone. The row schema, condition
 * and session it stores are not read by the shown filter logic.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.search.RecordFilter;
import com.obnera.bdp.query.search.SearchConditionWrapper;

public class RowRecordFilter implements RecordFilter {

    public final HRowSchema rowSchema;
    
    public final SearchConditionWrapper conditionWrapper;
	
	public final QuerySession session;
    
    public RowRecordFilter(HRowSchema rowSchema, SearchConditionWrapper conditionWrapper, QuerySession session) {
        this.rowSchema = rowSchema;
        this.conditionWrapper = conditionWrapper;
        this.session = session;
    }

    @Override
    public boolean filterRecord(DataRecord record, CtlMsg ctlMsg, TableConfig tabConfig, TabQueryGroup tabGroup) throws Exception {
    	// 行信息过滤
    	int dataType = ((record.getRowkey()[14]) & 0xf0) >> 4;
		// Returns true for every nibble value except 2, and false for 2.
		if (dataType != 2) {
			return true;
		}
		
		return false;
    }
}
