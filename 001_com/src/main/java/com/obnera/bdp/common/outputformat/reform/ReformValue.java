/*
 * Value contract: iterate items, set the current item on a key, build the output member, and
 * supply the counters that are passed to the stream.
 */
package com.obnera.bdp.common.outputformat.reform;

import java.util.Iterator;

public interface ReformValue<K extends ReformPartition, T> {

	public Iterator<T> iterator();

	public void setValueItem(K key, T result);

	public ReformMember getOutputPath(K key, String index);

	public long[] getValues();
	
}
