package com.obnera.bdp.query.model;

/**
 * 查询记录范围<br>
 * start is the offset of the first record wanted, limit the number still to fetch, reqLimit the
 * number the request asked for.
 */
public class ItemRange {
	private int start;
	private int limit;
	private int reqLimit;

	public ItemRange(int start, int limit, int reqLimit) {
		this.start = start;
		this.limit = limit;
		this.reqLimit = reqLimit;
	}

	public int getStart() {
		return start;
	}

	public int getLimit() {
		return limit;
	}

	public int getReqLimit() {
		return reqLimit;
	}
}
