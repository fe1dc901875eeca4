/*
 * Fetches one page of at most 200 index rows for a single time period from an HBase index table.
 * Each row key and its index column value go into a DataRecord, and the records come back with a
 * cursor whose nextRow is the first key of the following page, or null once the period is
 * exhausted. The table handle is kept between calls and replaced from the pool only when the
 * scope's lower day differs from the stored day. The scanner is closed in the finally block.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.hbase.HRegionSplitCursor;
import com.obnera.bdp.query.hbase.HTablePool;
import com.obnera.bdp.query.hbase.control.IndexRowVersion;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ResultProgress;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

public class IndexItemSimpleSearcher implements IndexItemSearcher {
    private String queryId;
    private HTableInterface htable;
    private HTablePool htablePool;

    /**
     * Day of the cached table handle; each search compares it with the time scope's lower day.
     */
    private String date;

    public IndexItemSimpleSearcher(String queryId, HTableInterface htable) {
        this.queryId = queryId;
        this.htable = htable;
        // The day is derived from the given table's name, so a first search for that same day
        // reuses this table without needing a pool.
        this.date = VersionSwitcher.getDateByIndexHtable(htable.getName());
    }

    public IndexItemSimpleSearcher(String queryId, HTablePool htablePool) {
        this.queryId = queryId;
        // With no table and a null date, the first search always takes its table from the pool.
        this.htablePool = htablePool;
    }

    @Override
    public IndexItemResult searchIndexItem(IndexItemPointer itemPointer,
                                           String timePeriod, TimeScope timeScope, HbaseIndexQuery indexQuery, byte[] indexStartkey)
            throws Exception {

        String biztab = indexQuery.getTabCode();

        String date = timeScope.getLowerDay();
        if (htable == null || !date.equals(this.date)) {
            String htableName = VersionSwitcher.getIndexHtableName(timeScope.getScope().getFirst());
            if (htablePool == null) {
                // A searcher built from a single table has no pool, so a search for another day
                // fails here.
                throw new Exception("索引表数据源错误");
            }
            htable = htablePool.getHTable(htableName);
            this.date = date;
        }
        // The row version for the day decides how the scan range is built.
        IndexRowVersion indexRowVersion = VersionSwitcher.getIndexRowVersion(date);

        Scan scan = new Scan();
        // Fetching 200 rows per scanner round trip matches the page size, so one page normally
        // costs one call; block caching is off for this one-pass scan.
        scan.setCaching(200);
        scan.setCacheBlocks(false);
        scan.setMaxVersions(1);
        // When resuming, the start row is the previous page's nextRow, and null replaces MIN_BYTE
        // as the lower bound passed to the range builder.
        if (indexStartkey != null) {
            scan.setStartRow(indexStartkey);
            indexRowVersion.setScanRange(scan, indexQuery, timePeriod, null, QueryConstant.MAX_BYTE);
        } else {
            indexRowVersion.setScanRange(scan, indexQuery, timePeriod, QueryConstant.MIN_BYTE, QueryConstant.MAX_BYTE);
        }

        ResultScanner scanner = null;
        byte[] nextRow = null;

        try {
            scanner = htable.getScanner(scan);
            Result result = null;
            int count = 0;

            ResultProgress indexQueryProgress = new ResultProgress(queryId);
            while ((result = scanner.next()) != null) {
                // The 201st row is not recorded: count falls back to 200 and its key becomes
                // nextRow. For 450 matching rows the pages hold 200, 200 and 50 rows, and only the
                // last returns a null nextRow.
                if (++count > 200) {
                    count--;
                    nextRow = result.getRow();
                    break;
                }
                DataRecord record = new DataRecord();
                record.setTabcode(biztab);
                record.setRowkey(result.getRow());
                byte[] complexValue = result.getValue(ClusterConstant.COMPLEX_FAMILY_BYTES, ClusterConstant.INDEX_COLUMN_BYTES);
                record.setRecord(complexValue);
                indexQueryProgress.addRecord(record);
            }

            indexQueryProgress.increment(count);

            // The processor treats a null nextRow as the end of the period's index rows.
            return new IndexItemResult(itemPointer, new HRegionSplitCursor(nextRow), indexQueryProgress);

        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }
}
