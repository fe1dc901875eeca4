/*
 * Base for writers that put the records of one partition of a reform context. The attribute object
 * is built by reflection from the class that the context's inspect policy names. It records the
 * time period in which the writer was created, so that outputs can tell when a new period has
 * begun.
 */
package com.obnera.bdp.common.outputformat.reform;

import java.io.IOException;
import java.lang.reflect.Constructor;

public abstract class ReformRecordWriter<K extends ReformPartition, V extends ReformValue<K, ?>> {

	public final ReformContext context;

	public final ReformPartition partition;
	public final WriterAttr writerAttr;

	public ReformRecordWriter(ReformContext context, ReformPartition partition) {
		super();
		this.context = context;
		this.partition = partition;
		try {
			// The attribute class needs a public constructor that takes a ReformContext; any
			// failure to find or call it is rethrown unchecked.
			Constructor<?> constructor = context.getOutputsInspectPolicy().getWriterAttrClass().getConstructor(ReformContext.class);
			writerAttr = (WriterAttr) constructor.newInstance(context);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public abstract void write(K key, V value) throws IOException;

	public abstract void close() throws IOException;

	public String toString() {
		return context.getContextClassifier().toString() + partition.toString();
	}

	public static abstract class WriterAttr {
		protected ReformContext context;
		protected long period;

		public WriterAttr(ReformContext context) {
			super();
			this.context = context;
			if (context.getInterval() > 0) {
				// The period is the current milliseconds divided by the interval, e.g. interval
				// 3600000 at 7200500 ms gives period 2; with an interval of zero or less it stays
				// 0.
				this.period = System.currentTimeMillis() / context.getInterval();
			}
		}

		public long getPeriod() {
			return period;
		}
		
		/**
		 * 判断このWriterが同時期かどうか
		 */
		public boolean samePeriod() {
			return period == System.currentTimeMillis() / context.getInterval();
		}

		public abstract long getLastTime();
		
		public abstract void update(ReformRecordWriter<?, ?> writer);
		
		public abstract Object get();
	}
}
