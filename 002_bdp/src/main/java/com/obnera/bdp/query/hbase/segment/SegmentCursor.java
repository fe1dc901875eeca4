/*
 * Extends the concurrent query offset with a map from a string key to lists of integer pairs; the
 * segment search keeps each business domain's segment list there so later calls reuse it.
 */
package com.obnera.bdp.query.hbase.segment;

import com.obnera.bdp.query.hbase.HbaseConcurrentQueryOffset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Pair;

public class SegmentCursor extends HbaseConcurrentQueryOffset {
	
	private Map<String, List<Pair<Integer, Integer>>> segmentArrMap = new HashMap<String, List<Pair<Integer, Integer>>>();

	public Map<String, List<Pair<Integer, Integer>>> getSegmentArrMap() {
		return segmentArrMap;
	}

	public void setSegmentArrMap(Map<String, List<Pair<Integer, Integer>>> segmentArrMap) {
		this.segmentArrMap = segmentArrMap;
	}
	
}
