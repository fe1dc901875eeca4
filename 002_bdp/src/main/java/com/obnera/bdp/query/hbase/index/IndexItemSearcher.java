/*
 * A single-method contract that gives the index result for one period and page pointer. It is
 * implemented by IndexItemPretreatSearcher.
 */
package com.obnera.bdp.query.hbase.index;

import com.obnera.bdp.common.control.TimeScope;

public interface IndexItemSearcher {
	IndexItemResult searchIndexItem(IndexItemPointer itemPointer, String timePeriod, TimeScope timeScope, HbaseIndexQuery indexQuery, byte[] indexStartkey) throws Exception;
}
