/*
 * Keeps a query's cached units in memory and spills the oldest to disk through DiskStore when the
 * count passes the limit; the count is of records, not bytes. Units are keyed by random UUID
 * strings that MetaCache units point to. getStore serves a unit from memory, or reloads it from
 * its file and re-adds it under a new key.
 */
package com.obnera.bdp.query.handle.cache;

import com.obnera.bdp.common.util.map.LinkedSortedMap;
import com.obnera.bdp.query.model.DataRecord;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class MemStore {
	
	private static final Logger log = Logger.getLogger(MemStore.class);
	
	private int memTotal;
	
	private long memLimit;
	
	private Map<String, MemUnit> memContext = new LinkedSortedMap<String, MemUnit>(true) {
		private static final long serialVersionUID = -4613649484147251635L;

		// Called on put. memTotal is checked before the new unit's records are added, so with
		// limit 100 and two 60-record units held, adding 30 drops the eldest and leaves 60 + 30 =
		// 90.
		protected boolean removeEldestEntry(Map.Entry<String, MemUnit> eldest) {
			log.debug(queryId + "------>" + memTotal + "<->" + memLimit);
			if (memTotal > memLimit) {
				return true;
			}
			return false;
		}
	};
	
	private String queryId;
	
	protected MetaCache meta;
	
	private DiskStore diskStore;
	
	public MemStore(MetaCache meta) {
		queryId = meta.queryId;
		this.meta = meta;
		diskStore = new DiskStore(meta);
	}
	
	protected String addStore(int unitIndex, List<DataRecord> records, long memLimit) throws Exception {
		this.memLimit = memLimit;
		String memKey = UUID.randomUUID().toString().replace("-", "");
		MemUnit memUnit = new MemUnit(unitIndex, records);
		MemUnit removedMem = memContext.put(memKey, memUnit);
		int removedSize = 0;
		// Keys are fresh UUIDs, so a non-null return here is handled as the dropped eldest unit.
		// Its count leaves the total, and its rows are written to disk unless the unit already has
		// a file.
		if (removedMem != null) {
			List<DataRecord> removedList = removedMem.getRecords();
			memTotal -= removedList.size();
			removedSize = removedList.size();
			MetaCache.CacheUnit<DataRecord> cacheUnit = meta.getUnit(removedMem.getIndex());
			File file = cacheUnit.getDiskFile();
			if (file == null) {
				file = diskStore.writeRecords(removedList);
				cacheUnit.setDiskFile(file);
			}
		}
		memTotal += records.size();
		log.debug(queryId + "------>mem added size:" + records.size() + " removed size:" + removedSize);
		return memKey;
	}
	
	protected List<DataRecord> getStore(int unitIndex, MetaCache.CacheUnit<DataRecord> unit, long memLimit) throws Exception {
		MemUnit memUnit = memContext.get(unit.getMemKey());
		List<DataRecord> records = null;
		if (memUnit != null) {
			records = memUnit.getRecords();
		}
		else {
			// A unit missing from memory was written to disk when it was dropped, so its file is
			// set; reloading it can push another unit out.
			records = diskStore.readFile(unit.getDiskFile());
			String memKey = addStore(unitIndex, records, memLimit);
			unit.setMemKey(memKey);
		}
		return records;
	}
	
	protected void clear() {
		memContext.clear();
		diskStore.clear();
	}
	
	protected int getTotal() {
		return memTotal;
	}
	
	protected class MemUnit {
		private int index;
		private List<DataRecord> records;
		
		public MemUnit(int index, List<DataRecord> records) {
			this.index = index;
			this.records = records;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public List<DataRecord> getRecords() {
			return records;
		}

		public void setRecords(List<DataRecord> records) {
			this.records = records;
		}
	}
}
