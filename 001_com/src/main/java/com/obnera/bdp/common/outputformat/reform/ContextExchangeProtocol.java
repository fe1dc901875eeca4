/*
 * Hadoop RPC protocol through which client contexts fetch the next partition counter from the
 * serving context.
 */
package com.obnera.bdp.common.outputformat.reform;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.ipc.VersionedProtocol;

public interface ContextExchangeProtocol extends VersionedProtocol {
	public static final long versionID = 3175983327979934695L;

    public LongWritable getIncrementValue(ContextClassifier classifier, ReformPartition partition);

}
