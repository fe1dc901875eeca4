/*
 * Writable key for one output partition; hashCode and equals key the counter map, and clone makes
 * the stored copy.
 */
package com.obnera.bdp.common.outputformat.reform;

import java.util.List;

import org.apache.hadoop.io.Writable;

public interface ReformPartition extends Writable {
	
	public ReformTablet getTablet();
	
	public ReformSegment getSegment();
	
	public List<String> getColumnArr();
	
	public int hashCode();
	
	public boolean equals(Object o);
	
	public ReformPartition clone();
	
}
