/*
 * Adapts a plain OutputStream to the ReformOutputStream type, so AttemptReformContext can hand out
 * one writer per output file by passing the stream straight to the superclass.
 */
package com.obnera.bdp.common.outputformat.text;

import com.obnera.bdp.common.outputformat.reform.ReformOutputStream;

import java.io.OutputStream;

//stub
public class AttemptOutputStream extends ReformOutputStream {

	public AttemptOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void increment(long[] array) {
	}

	@Override
	public long[] getValues() {
		return null;
	}

}
