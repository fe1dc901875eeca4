/*
 * Adds a second Condition to the search condition. CelldataRowSchema turns it into the column
 * filter of the main scan.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.query.search.SearchConditionWrapper;

public class HbaseCondition extends SearchConditionWrapper {

    private Condition secondCondition;

    public Condition getSecondCondition() {
        return secondCondition;
    }

    public void setSecondCondition(Condition secondCondition) {
        this.secondCondition = secondCondition;
    }

}
