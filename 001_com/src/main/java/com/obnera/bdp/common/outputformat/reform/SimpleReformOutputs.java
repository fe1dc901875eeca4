/*
 * Keeps a single size-rotating writer for all keys. That writer is replaced whenever the key's
 * segment differs from the segment it was created with. Each write is reported to the inspect
 * policy, and inspect closes the writer when the policy says so. The next write then opens a new
 * one.
 */
package com.obnera.bdp.common.outputformat.reform;

import java.io.IOException;
import java.util.Iterator;

public class SimpleReformOutputs<K extends ReformPartition, V extends ReformValue<K, T>, T>
		extends ReformOutputs<K, V, T> {

	private ReformRecordWriter<K, V> writer;
	private Iterator<T> iter;
	private T result;
	
	public SimpleReformOutputs(ReformContext context) {
		super(context);
	}

	@Override
	public synchronized void write(K key, V value) throws IOException {
		iter = value.iterator();
		while (iter.hasNext()) {
			result = iter.next();
			value.setValueItem(key, result);
			if (writer == null) {
				writer = new SizeReformRecordWriter<K, V>(context, key.clone());
			} else if (!key.getSegment().equals(writer.partition.getSegment())) {
				writer.close();
				writer = new SizeReformRecordWriter<K, V>(context, key.clone());
			}
			writer.write(key, value);
			inspectPolicy.update(writer);
		}
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			if (writer != null) {
				writer.close();
			}
		} finally {
			// The writer is cleared even if close throws, so the next write starts a new writer.
			writer = null;
		}
	}

	@Override
	public synchronized void inspect() throws IOException {
		if (writer != null && inspectPolicy.inspect(writer)) {
			try {
				if (writer != null) {
					writer.close();
				}
			} finally {
				writer = null;
			}

		}
	}

}
