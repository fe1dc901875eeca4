/*
 * Mutable resume marker for a simple query: the completed biztab index, time-scope period index
 * and startkey pointer, plus the startkey bytes, held behind plain getters and setters.
 */
package com.obnera.bdp.query.hbase;

public class HbaseSimpleQueryOffset extends HbaseQueryOffset {
	
	private int biztabIndex;		// 已完成的biztabs位置
	private int periodIndex;		// 已完成的timescope位置
	private int pointer;			// 已完成的startkey位置
	/**
	 * The array is stored and returned by reference, so callers that share it see each other's
	 * changes.
	 */
	private byte[] startkey;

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
	public int getPointer() {
		return pointer;
	}
	public void setPointer(int pointer) {
		this.pointer = pointer;
	}
	public byte[] getStartkey() {
		return startkey;
	}
	public void setStartkey(byte[] startkey) {
		this.startkey = startkey;
	}

}
