/*
 * A data output stream that also aggregates long values through DataAggregate.
 */
package com.obnera.bdp.common.outputformat.reform;

import java.io.DataOutputStream;
import java.io.OutputStream;

public abstract class ReformOutputStream extends DataOutputStream implements DataAggregate {

	public ReformOutputStream(OutputStream out) {
		super(out);
	}

	
}
