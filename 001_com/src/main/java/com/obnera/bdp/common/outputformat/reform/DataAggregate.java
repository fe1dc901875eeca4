/*
 * Accepts arrays of long values and returns the values held.
 */
package com.obnera.bdp.common.outputformat.reform;

public interface DataAggregate {

	public void increment(long[] values);

	public long[] getValues();
		
}
