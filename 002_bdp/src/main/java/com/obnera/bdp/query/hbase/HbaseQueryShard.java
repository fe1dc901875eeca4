/*
 * Holds the parameters of one piece of an HBase query. Each constructor after the first fills a
 * different group of fields, matching what one CelldataRowSchema builder reads. The main scan uses
 * the domain, cell and granularity. The segment scan uses the domain and segment pair. The index
 * read uses the index row and position. Fields left out by a constructor stay null until a setter
 * fills them, and the query group is only ever set through its setter.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.query.model.TabQueryGroup;

import org.apache.hadoop.hbase.util.Pair;

public class HbaseQueryShard {

    private HTableType htableType;

    private BizDomain domain;

    private String identity;

    private String cell;

    private String granularity;

    /**
     * The second value being null or not chooses between a numbered segment scan and a region
     * range scan in buildSegmentScan.
     */
    private Pair<Integer,Integer> segment;

    private byte[] indexRow;

    /**
     * Boxed Integer, so buildIndexScan's intValue() call throws if the shard was not built with an
     * index position.
     */
    private Integer indexPosition;

    private TabQueryGroup queryGroup;

    public HbaseQueryShard(HTableType htableType) {
        this.htableType = htableType;
    }

    public HbaseQueryShard(HTableType htableType, BizDomain domain, String identity, String cell, String granularity) {
        this.htableType = htableType;
        this.domain = domain;
        this.identity = identity;
        this.cell = cell;
        this.granularity = granularity;
    }

    public HbaseQueryShard(HTableType htableType, BizDomain domain, Pair<Integer, Integer> segment) {
        this.htableType = htableType;
        this.domain = domain;
        this.segment = segment;
    }

    public HbaseQueryShard(HTableType htableType, BizDomain domain, byte[] indexRow, Integer indexPosition) {
        this.htableType = htableType;
        this.domain = domain;
        this.indexRow = indexRow;
        this.indexPosition = indexPosition;
    }

    public HTableType getHtableType() {
        return htableType;
    }

    public void setHtableType(HTableType htableType) {
        this.htableType = htableType;
    }

    public BizDomain getDomain() {
        return domain;
    }

    public void setDomain(BizDomain domain) {
        this.domain = domain;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getGranularity() {
        return granularity;
    }

    public void setGranularity(String granularity) {
        this.granularity = granularity;
    }

    public Pair<Integer, Integer> getSegment() {
        return segment;
    }

    public void setSegment(Pair<Integer, Integer> segment) {
        this.segment = segment;
    }

    public byte[] getIndexRow() {
        return indexRow;
    }

    public void setIndexRow(byte[] indexRow) {
        this.indexRow = indexRow;
    }

    public Integer getIndexPosition() {
        return indexPosition;
    }

    public void setIndexPosition(Integer indexPosition) {
        this.indexPosition = indexPosition;
    }

    public TabQueryGroup getQueryGroup() {
        return queryGroup;
    }

    public void setQueryGroup(TabQueryGroup queryGroup) {
        this.queryGroup = queryGroup;
    }

}
