/*
 * Holds one row's data in memory: the selected qualifiers with their string values, plus a byte
 * array, a row version, a table code and a control version that callers set. HFileRecordReader
 * fills only the column map and clears it between rows with clearValue. The Writable and
 * comparison methods carry no data: write and readFields do nothing, and compareTo calls any two
 * instances equal.
 */
package com.obnera.bdp.common.inputformat.hfile;

import com.obnera.bdp.common.control.CtlVersion;
import com.obnera.bdp.common.control.HRowVersion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.WritableComparable;

/**
 * 一个hfile的Result就是一篇conten
 *
 */
public class HFileResult implements WritableComparable< HFileResult > {

	private ImmutableBytesWritable row = new ImmutableBytesWritable();
	
	private Map<String, String> columnMap = new HashMap<>();
	private byte[] complexValue;
	private HRowVersion rowVersion;
    private String tabCode;
    private CtlVersion ctlVersion;

	@Override
	public void readFields(DataInput input) throws IOException {
		// do nothing
	}	
	
	@Override
	public void write(DataOutput output) throws IOException {
		// do nothing
	}
	
	
	@Override
	public int compareTo( HFileResult o ) {
		return 0;
	}
	
	
	/**
	 * Points the held row object at the given bytes. After setRow(ImmutableBytesWritable), that
	 * object is the caller's, so the caller sees the change.
	 */
	public void setRow( byte[] b, int offset, int length ) {
		this.row.set(b, offset, length);
	}
	
	
	/**
	 * Replaces the held row object with the caller's instead of copying from it.
	 */
	public void setRow(ImmutableBytesWritable row) {
		this.row = row;
	}
	
	
	public ImmutableBytesWritable getRow() { 
		return this.row;
	}
	
	
	/**
	 * Returns the live map, so changes made through it alter this result.
	 */
	public Map<String, String> getColumnMap() {
		return this.columnMap;
	}
	
	
	public void put(String qualifier, String value) {
		this.columnMap.put(qualifier, value);
	}
	
	
	public String get(String qualifier) {
		return this.columnMap.get(qualifier);
	}
	
	
	public int columnSize() {
		return this.columnMap.size();
	}	
	
	
	/**
	 * Only the column map and complexValue are reset; row, rowVersion, tabCode and ctlVersion stay
	 * as they are.
	 */
	public void clearValue() {
		this.columnMap.clear();
		this.complexValue = null;
	}
	
	
	public boolean containsKey(String qualifier) {
		return this.columnMap.containsKey(qualifier);
	}


	public byte[] getComplexValue() {
		return complexValue;
	}


	public void setComplexValue(byte[] complexValue) {
		this.complexValue = complexValue;
	}


	public HRowVersion getRowVersion() {
		return rowVersion;
	}


	public void setRowVersion(HRowVersion rowVersion) {
		this.rowVersion = rowVersion;
	}


	public String getTabCode() {
		return tabCode;
	}


	public void setTabCode(String tabCode) {
		this.tabCode = tabCode;
	}


	public CtlVersion getCtlVersion() {
		return ctlVersion;
	}


	public void setCtlVersion(CtlVersion ctlVersion) {
		this.ctlVersion = ctlVersion;
	}
	
	

}
