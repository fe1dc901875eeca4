/*
 * Tests one record against secondPhone, using the column that rowMark selects from phoneColumns,
 * and returns true when the value differs.
 */
package com.obnera.bdp.query.domain.performer;

import com.obnera.bdp.query.domain.DomainPerformer;
import com.obnera.bdp.query.model.DataRecord;

import org.apache.hadoop.hbase.util.Pair;

public class SP_HW_SMPP_Performer implements DomainPerformer {

    public final Pair<String, String> phoneColumns = new Pair<String, String>("SOURCEADDRESS", "DESTINATIONADDRESS");

    @Override
    public boolean filterSecondPhone(DataRecord dataRecord, int rowMark, String secondPhone) {
        // rowMark 1 checks DESTINATIONADDRESS. Any other value, such as 0 or 2, checks
        // SOURCEADDRESS. A column missing from the map makes the equals call throw
        // NullPointerException, so both columns must be present.
        if (rowMark == 1) {
            // compare with secondPhone
            if (!dataRecord.getRecordMap().get(phoneColumns.getSecond()).equals(secondPhone)) {
                return true;
            }
        } else {
            if(!dataRecord.getRecordMap().get(phoneColumns.getFirst()).equals(secondPhone)) {
                return true;
            }
        }

        return false;
    }
}
