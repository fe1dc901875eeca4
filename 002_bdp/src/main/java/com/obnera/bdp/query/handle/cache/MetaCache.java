/*
 * Indexes one query's cached result as an ordered list of units, each covering rows start to start
 * + length of the overall result. total is the sum of the lengths. CacheValue creates each unit at
 * the current total, so units are contiguous and total is also the start of the next one.
 */
package com.obnera.bdp.query.handle.cache;

import com.obnera.bdp.query.model.DataRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MetaCache {
	
	private int total;
	
	private final List<CacheUnit<DataRecord>> unitList = 
			new ArrayList<CacheUnit<DataRecord>>();
	
	protected final String queryId;
	
	public MetaCache(String queryId) {
		this.queryId = queryId;
	}
	
	protected int getTotal() {
		return total;
	}
	
	protected int sizeUnit() {
		return unitList.size();
	}
	
	protected CacheUnit<DataRecord> getUnit(int unitIndex) {
		return unitList.get(unitIndex);
	}
	
	protected void addUnit(CacheUnit<DataRecord> unit) {
		unitList.add(unit);
		total += unit.length;
	}
	
	protected void clear() {
		unitList.clear();;
		total = 0;
	}
	
	protected class CacheUnit<T> {
		private int start;
		private int length;
		private String memKey;
		/**
		 * Set when MemStore drops the unit from memory and then reused; memKey is replaced each
		 * time the unit is reloaded.
		 */
		private File diskFile;
		
		public CacheUnit(int start, int length) {
			this.start = start;
			this.length = length;
		}

		public int getStart() {
			return start;
		}
		
		public int getLength() {
			return length;
		}

		public void setLength(int length) {
			this.length = length;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public String getMemKey() {
			return memKey;
		}

		public void setMemKey(String memKey) {
			this.memKey = memKey;
		}

		public File getDiskFile() {
			return diskFile;
		}

		public void setDiskFile(File diskFile) {
			this.diskFile = diskFile;
		}
	}
}
