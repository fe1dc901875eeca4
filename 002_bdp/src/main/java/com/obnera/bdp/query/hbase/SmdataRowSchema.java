/*
 * Builds HBase reads for the identity-type table. A singleton hands out version-specific row
 * helpers (chosen by date string or by rowkey), then uses the helper for the time scope's lower
 * day to build three reads. The main scan is bounded by domain, identity and time, the index read
 * is a single Get carrying range attributes, and the segment scan is bounded by a segment or
 * region pair. Each method can resume from a region start key, and the segment lists come from
 * HbaseSegmentHelper with the helper's mode.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.FilterSchema;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.control.HValueVersion;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.hbase.control.SmdataRowVersion;

import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Query;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/**
 * 功能号码数据Rowkey生成服务类
 *
 */
public class SmdataRowSchema implements HRowSchema {
	
    /**
     * Eagerly created singleton; the private constructor forces every caller through getInstance.
     */
    private static final SmdataRowSchema instance = new SmdataRowSchema();

    private SmdataRowSchema() {
    }

    public static SmdataRowSchema getInstance() {
        return instance;
    }

    @Override
    public HTableType getHTableType() {
        return HTableType.IDENTITY;
    }

    @Override
    public SmdataRowVersion getHRowVersion(String date) {
    	return VersionSwitcher.getSmRowVersion(date);
    }

    @Override
    public SmdataRowVersion getHRowVersion(byte[] startkey) {
    	return VersionSwitcher.getSmRowVersion(startkey);
    }

    @Override
    public HValueVersion getHValueVersion(String date) {
    	return VersionSwitcher.getValueVersion(date);
    }

	/**
	 * 创建唯一主键main索引扫描
	 */
    @Override
    public Scan buildMainScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey) {
    	String domain = querySegment.getDomain().getCode();
    	String identity = querySegment.getIdentity();
    	long startTime = timeScope.getScope().getFirst();
    	long endTime = timeScope.getScope().getSecond();
    	// The row helper is chosen by the lower day of the time scope, so a scope crossing a
    	// version change is laid out with the older day's version.
    	SmdataRowVersion rowVersion = getHRowVersion(timeScope.getLowerDay());

    	Scan scan = new Scan();
        // Fetches 200 rows per round trip, skips the block cache for this one-pass read and keeps
        // only the newest cell version.
        scan.setCaching(200);
        scan.setCacheBlocks(false);
        scan.setMaxVersions(1);
        // A non-null regionStartkey resumes an interrupted scan. The stop row is still derived
        // from endTime, so a resumed scan ends at the same place.
        if (regionStartkey != null) {
        	scan.setStartRow(regionStartkey);
        } else {
        	scan.setStartRow(rowVersion.getScanIdentityRange(domain, identity, startTime));
        }
        scan.setStopRow(rowVersion.getScanIdentityRange(domain, identity, endTime));

        // 根据第二条件构造向量
        Condition rowCondition = hbaseCondition.getSecondCondition();
		// When present, only the first comparison of the second condition is turned into a
		// server-side row filter under the HROW schema. The attachment from the row helper goes
		// with it.
		if (rowCondition != null && !rowCondition.isEmpty()) {
			Compare rowCompare = (Compare) ((ICompare) hbaseCondition.getSecondCondition().get(0)).setFilterSchema(FilterSchema.HROW);
			rowCompare.setAttachment(rowVersion.createSubRowCompareAttachment());
	     	Filter filter = rowCompare.toHbaseFilter(null);
			scan.setFilter(filter);
		}
        return scan;
    }

	/**
	 * 扫描索引表scan
	 */
	@Override
	public Query buildIndexScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey) {
    	long startTime = timeScope.getScope().getFirst();
    	long endTime = timeScope.getScope().getSecond();

		// Fetches one row: the resume key if given, otherwise the shard's index row.
		Get get = new Get(regionStartkey != null ? regionStartkey : querySegment.getIndexRow());
		// Attribute values use Bytes encoding: a 4-byte int position, a 1-byte boolean flag and
		// two 8-byte long times.
		get.setAttribute("INDEX_POSITION", Bytes.toBytes(querySegment.getIndexPosition().intValue()));
		get.setAttribute("INDEX_COPROCESSOR", Bytes.toBytes(true));
		get.setAttribute("INDEX_STARTTIME", Bytes.toBytes(startTime));
		get.setAttribute("INDEX_ENDTIME", Bytes.toBytes(endTime));
		return get;
	}

	/**
	 * 创建startKey扫描，根据Region/Segment确定Range(startRow,stopRow)检索
	 */
    @Override
    public Scan buildSegmentScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey) {
    	String domain = querySegment.getDomain().getCode();
    	long startTime = timeScope.getScope().getFirst();
    	long endTime = timeScope.getScope().getSecond();
    	SmdataRowVersion rowVersion = getHRowVersion(timeScope.getLowerDay());
    	Pair<Integer, Integer> segment = querySegment.getSegment();
    	
        Scan scan = new Scan();
        scan.setCaching(200);
        scan.setCacheBlocks(false);
        scan.setMaxVersions(1);
        // A segment without a second bound is scanned by segment number, domain and time. A
        // segment with both bounds is scanned as a region range between them.
        if (segment.getSecond() == null) {
	        if (regionStartkey != null) {
	        	scan.setStartRow(regionStartkey);
	        	// After a resume the start row is already set, so null is passed where the start
	        	// time would go and only the end time bounds the range.
	        	rowVersion.setSegmentScanRange(scan, segment.getFirst(), domain, null, endTime);
	        } else {
	            rowVersion.setSegmentScanRange(scan, segment.getFirst(), domain, startTime, endTime);
	        }
        } else {
        	if (regionStartkey != null) {
    			scan.setStartRow(regionStartkey);
    			// When resuming, the lower bound is passed as null because the start row is
    			// already set above.
    			rowVersion.setRegionScanRange(scan, null, segment.getSecond());
    		} else {
	            rowVersion.setRegionScanRange(scan, segment.getFirst(), segment.getSecond());
    		}
        }

        // The time filter is optional; a null from the row helper leaves the scan without a
        // filter.
        Filter filter = rowVersion.getScanTimeFilter(startTime, endTime);
        if (filter != null)
        	scan.setFilter(filter);

        return scan;
    }

    
    @Override
    public HbaseRecordGenerator createRecordGenerator(String date) {
        return new HbaseRecordGenerator(this, date);
    }

	@Override
	public List<Pair<Integer, Integer>> getRandomSegmentArr(String date, BizDomain domain) {
		SmdataRowVersion rowVersion = getHRowVersion(date);
		// The split layout depends on the row version for the date, passed through its mode, and
		// on the identity table type.
		return HbaseSegmentHelper.getRandomSegmentArr(date, domain, rowVersion.mode, getHTableType());
	}

	@Override
	public List<Pair<Integer, Integer>> getOrderSegmentArr(String date, BizDomain domain) {
		SmdataRowVersion rowVersion = getHRowVersion(date);
		return HbaseSegmentHelper.getOrderSegmentArr(date, domain, rowVersion.mode, getHTableType());
	}
}
