package com.obnera.bdp.common.condition;

/**
 * Two values held in public fields, read and reassigned directly by callers.
 */
public class Pair<L, R> {

	public L left;
	public R right;

	public Pair() {
	}

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
