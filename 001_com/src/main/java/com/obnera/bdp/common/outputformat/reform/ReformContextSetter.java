/*
 * Restores a context's counters; it is called once from the context constructor.
 */
package com.obnera.bdp.common.outputformat.reform;

public interface ReformContextSetter<T extends ReformContext> {
	
	public void setIncrementValue(T context) throws Exception;

}
