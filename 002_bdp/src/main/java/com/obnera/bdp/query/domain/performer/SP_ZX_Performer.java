/*
 * Tests one record against secondPhone and returns true when its SPNUMBER value differs.
 */
package com.obnera.bdp.query.domain.performer;

import com.obnera.bdp.query.domain.DomainPerformer;
import com.obnera.bdp.query.model.DataRecord;

import org.apache.hadoop.hbase.util.Pair;

public class SP_ZX_Performer implements DomainPerformer {

	public final Pair<String, String> phoneColumns = new Pair<String, String>("USERNUMBER", "SPNUMBER");

	@Override
	public boolean filterSecondPhone(DataRecord dataRecord, int rowMark, String secondPhone) {
		// compare with secondPhone
		if(!dataRecord.getRecordMap().get(phoneColumns.getSecond()).equals(secondPhone)) {
			return true;
		}

		return false;
	}
}
