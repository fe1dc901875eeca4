package com.obnera.bdp.query.model;

/**
 * Counter for the per-query statistics, printed by its value.
 */
public class MyCount {
	private long count;

	public void increment() {
		count++;
	}

	@Override
	public String toString() {
		return String.valueOf(count);
	}
}
