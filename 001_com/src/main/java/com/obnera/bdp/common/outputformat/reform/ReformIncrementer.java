/*
 * A per-partition counter that hands out consecutive ints starting at 0.
 */
package com.obnera.bdp.common.outputformat.reform;

public class ReformIncrementer {

	private ReformPartition partition;
	
	private int increment;

	public ReformIncrementer(ReformPartition partition) {
		this.partition = partition;
	}
	
	public ReformPartition getPartition() {
		return partition;
	}

	public int getIncrement() {
		// Returns the current count, then advances it: calls yield 0, 1, 2 and so on.
		return Math.abs(increment++);
	}
	
	public void setIncrement(int increment) {
		// Only raises the count: from 3, setIncrement(7) makes the next result 8, while
		// setIncrement(2) is ignored.
		if(increment > this.increment) {
			this.increment = ++increment;
		}
	}
	
	@Override
	public String toString() {
		return String.valueOf(increment);
	}
	
	public static void main(String[] args) {
		ReformIncrementer e = new ReformIncrementer(null);
		for(int i=0;i<10;i++) {
			System.out.println(e.getIncrement());
		}
	}
	
}
