/*
 * Describes how one HBase table type lays out its rows. It gives the row and value versions for a
 * date or row key. It also builds the main, index and segment reads from a condition, a shard and
 * a time scope, where a non-null regionStartkey resumes the read inside a region.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.HRowVersion;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.control.HValueVersion;
import com.obnera.bdp.common.control.TimeScope;

import java.util.List;

import org.apache.hadoop.hbase.client.Query;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Pair;

public interface HRowSchema {

    public HTableType getHTableType();

    public HRowVersion getHRowVersion(String date);

    public HRowVersion getHRowVersion(byte[] row);

    public HValueVersion getHValueVersion(String date);

    public Scan buildMainScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey);

    /**
     * Returns a Query rather than a Scan, so an implementation may return a single Get.
     */
    public Query buildIndexScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey);

    public Scan buildSegmentScan(HbaseCondition hbaseCondition, HbaseQueryShard querySegment, TimeScope timeScope, byte[] regionStartkey);

    public HbaseRecordGenerator createRecordGenerator(String date);

    public List<Pair<Integer, Integer>> getRandomSegmentArr(String date, BizDomain domain);

    public List<Pair<Integer, Integer>> getOrderSegmentArr(String date, BizDomain domain);

}
