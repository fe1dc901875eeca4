/*
 * Records where a fixed-segment search stopped so the next call can resume there. It holds the
 * table and day period reached, the segment to continue from, the pointers and cursors of tasks to
 * resubmit, and the segment list fetched for one table. Each getter returns the stored reference
 * as is.
 */
package com.obnera.bdp.query.hbase.segment;

import com.obnera.bdp.query.hbase.HbaseQueryOffset;
import com.obnera.bdp.query.search.split.SplitCursor;
import com.obnera.bdp.query.search.split.SplitPointer;

import java.util.List;

import org.apache.hadoop.hbase.util.Pair;

public class SegmentFixedCursor extends HbaseQueryOffset {
	
	/**
	 * Index into the search condition's table messages; periodIndex counts one-day periods from
	 * the start day.
	 */
	private int			biztabIndex;
	private int			periodIndex;
	private SplitPointer pointer;
	private List<SplitPointer> pointerArr;
	private List<SplitCursor> cursorArr;
    
    /**
     * segmentArr is reused only while this equals the current table code.
     */
    private String		segmentTable;
    private List<Pair<Integer, Integer>> segmentArr;
	
	public int getBiztabIndex() {
		return biztabIndex;
	}
	public void setBiztabIndex(int biztabIndex) {
		this.biztabIndex = biztabIndex;
	}
	public int getPeriodIndex() {
		return periodIndex;
	}
	public void setPeriodIndex(int periodIndex) {
		this.periodIndex = periodIndex;
	}
	public SplitPointer getPointer() {
		return pointer;
	}
	public void setPointer(SplitPointer pointer) {
		this.pointer = pointer;
	}
	public List<SplitPointer> getPointerArr() {
		return pointerArr;
	}
	public void setPointerArr(List<SplitPointer> pointerArr) {
		this.pointerArr = pointerArr;
	}
	public List<SplitCursor> getCursorArr() {
		return cursorArr;
	}
	public void setCursorArr(List<SplitCursor> cursorArr) {
		this.cursorArr = cursorArr;
	}
	public String getSegmentTable() {
		return segmentTable;
	}
	public void setSegmentTable(String segmentTable) {
		this.segmentTable = segmentTable;
	}
	public List<Pair<Integer, Integer>> getSegmentArr() {
		return segmentArr;
	}
	public void setSegmentArr(List<Pair<Integer, Integer>> segmentArr) {
		this.segmentArr = segmentArr;
	}
    
}
