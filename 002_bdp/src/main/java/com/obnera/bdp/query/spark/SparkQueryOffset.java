package com.obnera.bdp.query.spark;

import com.obnera.bdp.query.search.QueryOffset;

/**
 * Resume point that SparkSearchProcessor stores in the session for each search position. It holds
 * the table index, the period index and the paging start row. regionNext records whether the
 * interrupted period had more rows, and completed is set once every table and period is done.
 */
public class SparkQueryOffset implements QueryOffset {

	private int biztabIndex;
	private int periodIndex;
	private long regionStart;//分页起始行
	private boolean regionNext;//分页中断，说明有分页查询
	private boolean completed;//临时查询完毕
	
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
	public long getRegionStart() {
		return regionStart;
	}
	public void setRegionStart(long regionStart) {
		this.regionStart = regionStart;
	}
	public boolean getRegionNext() {
		return regionNext;
	}
	public void setRegionNext(boolean regionNext) {
		this.regionNext = regionNext;
	}
	@Override
	public boolean getCompleted() {
		return completed;
	}
	@Override
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
}
