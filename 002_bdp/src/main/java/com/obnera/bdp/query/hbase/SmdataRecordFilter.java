/*
 * Applies the query's second condition to records of the smdata row layout. It returns true only
 * when users are given, the second condition is non-empty, the rowkey's second identity is -1, and
 * the domain's performer matches the record against the condition's phone value. Every other
 * record gets false.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.domain.TableDomain;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.hbase.control.SmdataRowVersion;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.search.RecordFilter;
import com.obnera.bdp.query.search.SearchConditionWrapper;

public class SmdataRecordFilter implements RecordFilter {

	public final HRowSchema rowSchema;
	public final SearchConditionWrapper conditionWrapper;
	public final QuerySession session;
	/**
	 * Resolved once in the constructor and reused for every record, regardless of each record's
	 * rowkey.
	 */
	public SmdataRowVersion rowVersion;

	public SmdataRecordFilter(HRowSchema rowSchema, SearchConditionWrapper conditionWrapper, QuerySession session) {
		this.rowSchema = rowSchema;
		this.conditionWrapper = conditionWrapper;
		this.session = session;
		rowVersion = (SmdataRowVersion)rowSchema.getHRowVersion("");
	}

	@Override
	public boolean filterRecord(DataRecord record, CtlMsg ctlMsg, TableConfig tabConfig, TabQueryGroup tabGroup)
			throws Exception {
		// 按第二条件号码过滤
		HbaseCondition hbaseCondition = (HbaseCondition) conditionWrapper;
		if (hbaseCondition.getSearchCondition().getUsers() != null) {
			Condition rowCondition = hbaseCondition.getSecondCondition();
			if (rowCondition != null && !rowCondition.isEmpty()) {
				long recordSecond = rowVersion.getSecondIdentity(record.getRowkey(), 0);
				// Records whose rowkey yields a real second identity skip this check and fall
				// through to false.
				if (recordSecond == -1l) {
		        	// 简单起始号码
					int istart = rowVersion.getRowMark(record.getRowkey(), 0);
					// 条件值
					ICompare compare = hbaseCondition.getSecondCondition().get(0);
					Compare simpleCompare = (Compare) compare;
					String phone = ((Value) simpleCompare.right).toString();

					TableDomain tableDomain = (TableDomain) record.getDomain();
					// The row mark read from offset 0 of the rowkey tells the performer where to
					// start its check.
					if (tableDomain.performer.filterSecondPhone(record, istart, phone)){
						return true;
					}
				}
			}
		}
		return false;
	}
}
