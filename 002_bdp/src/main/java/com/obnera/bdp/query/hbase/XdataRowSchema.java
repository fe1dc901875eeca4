/*
 * Builds the HBase reads for the IDENTITY table type as one shared instance, and hands version
 * lookups by date or row key to VersionSwitcher. Each build method first picks the row version
 * that belongs to the lower day of the time scope, and that version supplies the key ranges and
 * filters. The main scan reads one identity between the start-time and end-time keys. The index
 * query is a single Get whose attributes carry the index position and time bounds. The segment
 * scan covers a segment or region range and adds a time filter. All three accept a regionStartkey
 * so that a paused read can resume from that row.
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
import com.obnera.bdp.query.hbase.control.XdataRowVersion;

import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Query;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class XdataRowSchema implements HRowSchema {
	
	/**
	 * Created eagerly when the class loads. The private constructor means getInstance is the only
	 * way to obtain it.
	 */
	private static final XdataRowSchema instance = new XdataRowSchema();
	
	private XdataRowSchema() {}
	
	public static XdataRowSchema getInstance() {
		return instance;
	}
	
	@Override
	public HTableType getHTableType() {
		return HTableType.IDENTITY;
	}

	@Override
	public XdataRowVersion getHRowVersion(String date) {
		return VersionSwitcher.getRowVersion(date);
	}

	@Override
	public XdataRowVersion getHRowVersion(byte[] row) {
		return VersionSwitcher.getRowVersion(row);
	}

	@Override
	public HValueVersion getHValueVersion(String date) {
		return VersionSwitcher.getValueVersion(date);
	}

	@Override
	public Scan buildMainScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey) {
		String biztab = querySegment.getDomain().getCode();
		String identity = querySegment.getIdentity();
		String startTime = timeScope.getCurrentStartTime();
		String endTime = timeScope.getCurrentEndTime();
		// The layout of the scope's lower day governs the whole scan, including both range keys
		// and the filter.
		XdataRowVersion rowVersion = getHRowVersion(timeScope.getLowerDay());
		Scan scan = new Scan();
		// Each RPC fetches 200 rows, the block cache is bypassed for this one-pass read, and only
		// the newest version of each cell is returned.
		scan.setCaching(200);
		scan.setCacheBlocks(false);
		scan.setMaxVersions(1);
		// a given regionStartkey resumes the scan from that row
		if (regionStartkey != null) {
			scan.setStartRow(regionStartkey);
		} else {
			scan.setStartRow(rowVersion.getScanIdentityRange(biztab, identity, startTime));
		}
		// The stop row always comes from endTime, even when resuming. HBase treats the stop row as
		// exclusive.
		scan.setStopRow(rowVersion.getScanIdentityRange(biztab, identity, endTime));

		// These two filters are alternatives. When a column condition exists, its filter replaces
		// the identity filter, and it is built against the latest control message for the table
		// code and this row version.
		Condition columnCondition =  hbaseCondition.getSecondCondition();
		if (columnCondition != null && !columnCondition.isEmpty()) {
			String tabCode = querySegment.getDomain().getCode();
			CtlMsg ctlMsg =  CtlMsg.getLatestCtlMsg(tabCode);
			QueryScope scope = new QueryScope(ctlMsg,rowVersion);
			Filter filter = columnCondition.toHbaseFilter(scope);
			if (filter != null)
				scan.setFilter(filter);
		} else {
			Filter filter = rowVersion.getScanIdentityFilter(identity);
			if (filter != null)
				scan.setFilter(filter);
		}
		return scan;
	}

	@Override
	public Query buildIndexScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey) {
		String startTime = timeScope.getCurrentStartTime();
		String endTime = timeScope.getCurrentEndTime();
		// A resume key takes the place of the shard's index row. Every attribute is stored as a
		// byte array, and the two times are encoded with Bytes.toBytes(String).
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
		
		XdataRowVersion rowVersion = getHRowVersion(timeScope.getLowerDay());
		Pair<Integer, Integer> segment = querySegment.getSegment();
		Scan scan = new Scan();
		scan.setCaching(200);
		scan.setCacheBlocks(false);
		scan.setMaxVersions(1);
		// A null second element selects a segment range keyed by the first element and the table
		// code; otherwise the pair is used as a region range. When resuming, the start row is set
		// before the range call and null is passed in place of the lower bound.
		if (segment.getSecond() == null) {
			if (regionStartkey != null) {
				scan.setStartRow(regionStartkey);
				rowVersion.setSegmentScanRange(scan, segment.getFirst(), biztab, null, endTime);
			} else {
				rowVersion.setSegmentScanRange(scan, segment.getFirst(), biztab, startTime, endTime);
			}
		} else {
			if (regionStartkey != null) {
				scan.setStartRow(regionStartkey);
				rowVersion.setRegionScanRange(scan, null, segment.getSecond());
			} else {
				rowVersion.setRegionScanRange(scan, segment.getFirst(), segment.getSecond());
			}
		}

		// The time filter is applied in both branches, so rows outside startTime..endTime are
		// dropped even when they fall inside the key range.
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
		// The row version's mode for the given date, together with this schema's table type, picks
		// the segment layout.
		XdataRowVersion rowVersion = getHRowVersion(date);
		return HbaseSegmentHelper.getRandomSegmentArr(date, domain, rowVersion.mode, getHTableType());
	}

	@Override
	public List<Pair<Integer, Integer>> getOrderSegmentArr(String date, BizDomain domain) {
		XdataRowVersion rowVersion = getHRowVersion(date);
		return HbaseSegmentHelper.getOrderSegmentArr(date, domain, rowVersion.mode, getHTableType());
	}

	
}
