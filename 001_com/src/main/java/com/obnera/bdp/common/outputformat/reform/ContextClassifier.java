/*
 * A Writable key for a context: identity names its ZooKeeper node, and port is its RPC port.
 */
package com.obnera.bdp.common.outputformat.reform;

import org.apache.hadoop.io.Writable;

public interface ContextClassifier extends Writable {

	public String getIdentity();
	
	public int getPort();
	
	public int hashCode();
	
	public boolean equals(Object o);
	
}
