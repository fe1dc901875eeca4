/*
 * Per-record filter hook called with the record, its table's control message, configuration and
 * query group; RecordHandler delegates to it and returns false when none is set.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.TabQueryGroup;

public interface RecordFilter {

	public boolean filterRecord(DataRecord record, CtlMsg ctlMsg, TableConfig tabConfig, TabQueryGroup tabGroup)
			throws Exception;
}
