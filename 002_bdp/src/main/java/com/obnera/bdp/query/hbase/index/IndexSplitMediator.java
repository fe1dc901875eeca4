/*
 * Carries one page's index records to each shard task of that page, so the search hook can cache
 * the page again.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.search.split.SplitMediator;

import java.util.List;

public class IndexSplitMediator extends SplitMediator {
    List<DataRecord> indexRecords;
    public IndexSplitMediator(List<DataRecord> indexRecords) {
        this.indexRecords = indexRecords;
    }
}
