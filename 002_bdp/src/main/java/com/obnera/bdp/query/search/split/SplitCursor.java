package com.obnera.bdp.query.search.split;

/**
 * 分片游标
 */

public abstract class SplitCursor {
	
}
