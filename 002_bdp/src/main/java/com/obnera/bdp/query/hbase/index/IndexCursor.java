/*
 * Extends HbaseQueryOffset with the state of a scan driven by an index. That state is the current
 * split pointer, the list of pointers, one scan cursor per index table, cached business records
 * for each matched pointer, and the start key for each index position. There is no logic here,
 * only getters and setters that store and return the given references. Every field starts at null
 * or 0 until a caller sets it. The two maps are typed as ConcurrentMap, so the records and start
 * keys can be filled from several threads.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.query.hbase.HbaseQueryOffset;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.search.split.SplitCursor;
import com.obnera.bdp.query.search.split.SplitPointer;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class IndexCursor extends HbaseQueryOffset {
	//非互斥关系的索引匹配，轮询索引
	private int biztabIndex;
	/**
	 * Current split pointer of the scan. It is null until set.
	 */
	private SplitPointer pointer;
	private List<SplitPointer> pointerArr;
	//索引表内扫描游标
	private List<SplitCursor> cursorArr;
	
	//缓存本次索引表所有索引的matchKey对应到 业务表记录集合
	private ConcurrentMap<SplitPointer, List<DataRecord>> indexRecordMap;
	//缓存每个索引表的startkey，便于进行多期索引的查询
	private ConcurrentMap<Integer, byte[]> indexStartkeyMap;
	
	public int getBiztabIndex() {
		return biztabIndex;
	}
	public void setBiztabIndex(int biztabIndex) {
		this.biztabIndex = biztabIndex;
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
	public ConcurrentMap<SplitPointer, List<DataRecord>> getIndexRecordMap() {
		return indexRecordMap;
	}
	public void setIndexRecordMap(
			ConcurrentMap<SplitPointer, List<DataRecord>> indexRecordMap) {
		this.indexRecordMap = indexRecordMap;
	}
	public ConcurrentMap<Integer, byte[]> getIndexStartkeyMap() {
		return indexStartkeyMap;
	}
	public void setIndexStartkeyMap(ConcurrentMap<Integer, byte[]> indexStartkeyMap) {
		this.indexStartkeyMap = indexStartkeyMap;
	}
	
}
