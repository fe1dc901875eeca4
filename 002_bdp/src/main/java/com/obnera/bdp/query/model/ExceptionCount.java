/*
 * Counts errors with an AtomicLong and holds the most recently set exception in a volatile field,
 * so several threads can update both without a lock.
 */
package com.obnera.bdp.query.model;

import java.util.concurrent.atomic.AtomicLong;

public class ExceptionCount {
	private AtomicLong errorCount = new AtomicLong();
	private volatile Exception exception;

	public long getCount() {
		return errorCount.longValue();
	}

	public long incrementAndGet() {
		return errorCount.incrementAndGet();
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
