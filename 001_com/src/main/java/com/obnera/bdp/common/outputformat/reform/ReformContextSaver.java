/*
 * Persists partition counters; a context calls initialize at construction and saveIncrementValue
 * after each local increment.
 */
package com.obnera.bdp.common.outputformat.reform;

public interface ReformContextSaver<T extends ReformContext> {
	
	public void initialize(T context) throws Exception;

	public void saveIncrementValue(T context, ReformPartition partition, int v) throws Exception;

	public void terminate(T context) throws Exception;

}
