/*
 * Sends each item of a value to a size-rotating writer chosen by the key's tablet. A tablet gets a
 * fresh writer once the time period recorded in its writer's attributes no longer matches the
 * current one. Each write is reported to the inspect policy, and inspect closes and drops the
 * writers that the policy flags. The synchronized methods also guard the shared scratch fields.
 */
package com.obnera.bdp.common.outputformat.reform;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SegmentTimeReformOutputs<K extends ReformPartition, V extends ReformValue<K, T>, T>
		extends ReformOutputs<K, V, T> {

	private Map<ReformTablet, ReformRecordWriter<K, V>> writers = new HashMap<ReformTablet, ReformRecordWriter<K, V>>();
	private ReformRecordWriter<K, V> writer;
	private Iterator<T> iter;
	private T result;
	
	public SegmentTimeReformOutputs(ReformContext context) {
		super(context);
	}

	@Override
	public synchronized void write(K key, V value) throws IOException {
		iter = value.iterator();
		while (iter.hasNext()) {
			result = iter.next();
			value.setValueItem(key, result);
			writer = writers.get(key.getTablet());
			if (writer == null) {
				writer = new SizeReformRecordWriter<K, V>(context, key.clone());
				writers.put(key.getTablet().clone(), writer);
			} else if (!writer.writerAttr.samePeriod()) {
				writer.close();
				writer = new SizeReformRecordWriter<K, V>(context, key.clone());
				writers.put(key.getTablet().clone(), writer);				
			}
			writer.write(key, value);
			inspectPolicy.update(writer);
		}
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			closeAll(writers.values());
		} finally {
			writers.clear();
		}
	}

	@Override
	public synchronized void inspect() throws IOException {
		Set<ReformTablet> removed = null;
		try {
			// Tablets are collected and removed after the loop, because removing from the map
			// during iteration would throw ConcurrentModificationException.
			for (Map.Entry<ReformTablet, ReformRecordWriter<K, V>> entry : writers.entrySet()) {
				ReformTablet tablet = entry.getKey();
				ReformRecordWriter<K, V> writer = entry.getValue();
				if (inspectPolicy.inspect(writer)) {
					try {
						writer.close();
					} finally {
						if (removed == null) {
							removed = new HashSet<ReformTablet>();
						}
						removed.add(tablet);
					}
				}
			}
		} finally {
			if (removed != null) {
				for (ReformTablet tablet : removed) {
					writers.remove(tablet);
				}
			}
		}
	}

}
