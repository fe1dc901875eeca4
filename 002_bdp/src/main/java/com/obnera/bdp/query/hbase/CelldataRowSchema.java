/*
 * Builds the HBase reads for the cell table as one shared singleton. Each builder picks the row
 * version from the lower day of the time scope. It then turns an HbaseQueryShard into one of three
 * reads: a cell range Scan (main), an index Get (index) or a segment or region Scan (segment). A
 * non-null regionStartkey means a read resumes inside a region, so it replaces the computed start
 * row. Segment lists come from HbaseSegmentHelper, using the row version's mode for the given
 * date.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.QueryScope;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.control.HValueVersion;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.hbase.control.CelldataRowVersion;

import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Query;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class CelldataRowSchema implements HRowSchema {

    private static final CelldataRowSchema instance = new CelldataRowSchema();

    private CelldataRowSchema() {
    }

    public static CelldataRowSchema getInstance() {
        return instance;
    }

    @Override
    public HTableType getHTableType() {
        return HTableType.CELL;
    }

    @Override
    public CelldataRowVersion getHRowVersion(String date) {
        return VersionSwitcher.getCellRowVersion(date);
    }

    @Override
    public CelldataRowVersion getHRowVersion(byte[] row) {
        return VersionSwitcher.getCellRowVersion(row);
    }

    @Override
    public HValueVersion getHValueVersion(String date) {
        return VersionSwitcher.getValueVersion(date);
    }

    @Override
    public Scan buildMainScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey) {
        String biztab = querySegment.getDomain().getCode();
        String cell = querySegment.getCell();
        String startTime = timeScope.getCurrentStartTime();
        String endTime = timeScope.getCurrentEndTime();

        //以start时间版本为准
        CelldataRowVersion rowVersion = getHRowVersion(timeScope.getLowerDay());

        // All scans use the same settings: 200 rows per round trip, no block cache for this
        // one-pass read, and only the newest version of each cell.
        Scan scan = new Scan();
        scan.setCaching(200);
        scan.setCacheBlocks(false);
        scan.setMaxVersions(1);

        if(regionStartkey != null) {
            scan.setStartRow(regionStartkey);
        }else{
            scan.setStartRow(rowVersion.getScanCellRange(biztab, cell, querySegment.getGranularity(), startTime));
        }
        // The stop row is always computed from the end time, even when the scan resumes from a
        // region start key.
        scan.setStopRow(rowVersion.getScanCellRange(biztab, cell, querySegment.getGranularity(), endTime));

        Condition columnCondition = hbaseCondition.getSecondCondition();
        if(columnCondition != null && ! columnCondition.isEmpty()) {
            String tabCode = querySegment.getDomain().getCode();
            // Column filters are built against the latest control message for the table code, not
            // one tied to the query dates.
            CtlMsg ctlMsg = CtlMsg.getLatestCtlMsg(tabCode);
            QueryScope scope = new QueryScope(ctlMsg, rowVersion);
            Filter filter = columnCondition.toHbaseFilter(scope);
            if(filter != null) {
                scan.setFilter(filter);
            }
        }

        return scan;
    }

    @Override
    public Query buildIndexScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey) {
        String startTime = timeScope.getCurrentStartTime();
        String endTime = timeScope.getCurrentEndTime();

        // The Get carries its query through attributes. HTableScanner reads INDEX_POSITION as an
        // int and INDEX_STARTTIME and INDEX_ENDTIME as a time range, so these encodings must match
        // there.
        Get get = new Get(regionStartkey != null ? regionStartkey : querySegment.getIndexRow());
        get.setAttribute("INDEX_POSITION", Bytes.toBytes(querySegment.getIndexPosition().intValue()));
        get.setAttribute("INDEX_COPROCESSOR", Bytes.toBytes(true));
        get.setAttribute("INDEX_STARTTIME", Bytes.toBytes(startTime));
        get.setAttribute("INDEX_ENDTIME", Bytes.toBytes(endTime));

        return get;
    }

    @Override
    public Scan buildSegmentScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey) {
        String biztab = querySegment.getDomain().getCode();
        String startTime = timeScope.getCurrentStartTime();
        String endTime = timeScope.getCurrentEndTime();

        //以start时间版本为准
        CelldataRowVersion rowVersion = getHRowVersion(timeScope.getLowerDay());
        Pair<Integer, Integer> segment = querySegment.getSegment();

        Scan scan = new Scan();
        scan.setCaching(200);
        scan.setCacheBlocks(false);
        scan.setMaxVersions(1);

        // A segment with no second value is a numbered segment bounded by time. When resuming, the
        // start time is passed as null because the region start key already sets the start row.
        if (segment.getSecond() == null) {
            if(regionStartkey != null) {
                scan.setStartRow(regionStartkey);
                rowVersion.setSegmentScanRange(scan, segment.getFirst(), biztab, null, endTime);
            }else{
                rowVersion.setSegmentScanRange(scan, segment.getFirst(), biztab, startTime, endTime);
            }
        } else {
            //region扫描从regionStartkey到stopRowkey
            if(regionStartkey != null) {
                scan.setStartRow(regionStartkey);
                // In region mode the segment pair holds the first and stop row bounds. When
                // resuming, the first bound is null so that the start row set from regionStartkey
                // is kept.
                rowVersion.setRegionScanRange(scan, null, segment.getSecond());
            }else {
                rowVersion.setRegionScanRange(scan, segment.getFirst(), segment.getSecond());
            }
        }

        // The time filter is added in both modes. It is the only filter on a segment scan.
        Filter filter = rowVersion.getScanTimeFilter(startTime, endTime);
        if (filter != null) {
            scan.setFilter(filter);
        }

        return scan;
    }

    @Override
    public HbaseRecordGenerator createRecordGenerator(String date) {
        return new HbaseRecordGenerator(this, date);
    }

    @Override
    public List<Pair<Integer, Integer>> getRandomSegmentArr(String date, BizDomain domain) {
        CelldataRowVersion rowVersion = getHRowVersion(date);
        return HbaseSegmentHelper.getRandomSegmentArr(date, domain, rowVersion.mode, getHTableType());
    }

    @Override
    public List<Pair<Integer, Integer>> getOrderSegmentArr(String date, BizDomain domain) {
        CelldataRowVersion rowVersion = getHRowVersion(date);
        return HbaseSegmentHelper.getOrderSegmentArr(date, domain, rowVersion.mode, getHTableType());
    }
}
