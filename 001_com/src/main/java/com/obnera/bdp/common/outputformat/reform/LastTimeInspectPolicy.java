/*
 * An idle-time inspection policy. Each writer gets a LastTimeAttr whose timestamp update
 * refreshes. inspect reports a writer as expired once it has been idle for the context's expire
 * time.
 */
package com.obnera.bdp.common.outputformat.reform;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LastTimeInspectPolicy implements OutputsInspectPolicy {

	private static final Log log = LogFactory.getLog(LastTimeInspectPolicy.class);
	
	@Override
	public Class<LastTimeAttr> getWriterAttrClass() {	
		return LastTimeAttr.class;
	}

	@Override
	public void update(ReformRecordWriter<?, ?> writer) {
		writer.writerAttr.update(writer);
	}

	@Override
	public boolean inspect(ReformRecordWriter<?, ?> writer) {
		// Example: with expire 60000 and the last update 61 s ago, this returns true. An expire of
		// 0 or less would always pass, but ReformOutputs only inspects when expire > 0.
		if (System.currentTimeMillis() - writer.writerAttr.getLastTime() >= writer.context.getExpire()) {
			log.debug(writer.context.getContextClassifier() + "*********closing expired writer:" + writer.partition );
			return true;
		}
		return false;
	}
	
	public static class LastTimeAttr extends ReformRecordWriter.WriterAttr {
		public LastTimeAttr(ReformContext context) {
			super(context);
		}

		/**
		 * Starts at creation, so a writer that is never updated expires expire ms after it is
		 * built.
		 */
		protected long timestamp = System.currentTimeMillis();

		@Override
		public long getLastTime() {
			return timestamp;
		}

		@Override
		public void update(ReformRecordWriter<?, ?> writer) {
			timestamp = System.currentTimeMillis();
		}

		@Override
		public Object get() {
			return null;
		}
		
	}
}
