package com.obnera.bdp.query.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询进度<br>
 */
public class ResultProgress {
	/**
	 * accumulateCount is maintained separately from recordLst, so it may differ from sizeRecord().
	 */
	private String queryId;
	private int accumulateCount;
	private List<DataRecord> recordLst;
	private ExceptionCount exceptionCount;

	/**
	 * A new progress starts with a count of 0, an empty record list and a fresh ExceptionCount.
	 */
	public ResultProgress(String queryId) {
		this.recordLst = new ArrayList<DataRecord>();
		this.exceptionCount = new ExceptionCount();
		this.queryId = queryId;
	}

	/**
	 * Neither increment nor decrement is bounds-checked, so the count can go negative.
	 */
	public void increment(int count) {
		accumulateCount += count;
	}

	public void decrement(int count) {
		accumulateCount -= count;
	}

	public void addRecord(DataRecord record) {
		recordLst.add(record);
	}

	public void addRecord(List<DataRecord> records) {
		recordLst.addAll(records);
	}

	/**
	 * @return the number of collected records
	 */
	public int sizeRecord() {
		return recordLst.size();
	}

	/**
	 * @return the queryId
	 */
	public String getQueryId() {
		return queryId;
	}

	/**
	 * @param queryId
	 *            the queryId to set
	 */
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	/**
	 * @return the accumulateCount
	 */
	public int getAccumulateCount() {
		return accumulateCount;
	}

	/**
	 * @param accumulateCount
	 *            the accumulateCount to set
	 */
	public void setAccumulateCount(int accumulateCount) {
		this.accumulateCount = accumulateCount;
	}

	/**
	 * @return the recordLst
	 */
	public List<DataRecord> getRecordLst() {
		// Returns the live list, so changes made by callers affect this progress.
		return recordLst;
	}

	/**
	 * @param recordLst
	 *            the recordLst to set
	 */
	public void setRecordLst(List<DataRecord> recordLst) {
		// The list is used as is. A null list makes addRecord and sizeRecord throw.
		this.recordLst = recordLst;
	}

	/**
	 * @return the exceptionCount
	 */
	public ExceptionCount getExceptionCount() {
		return exceptionCount;
	}

	/**
	 * @param exceptionCount
	 *            the exceptionCount to set
	 */
	public void setExceptionCount(ExceptionCount exceptionCount) {
		this.exceptionCount = exceptionCount;
	}
}
