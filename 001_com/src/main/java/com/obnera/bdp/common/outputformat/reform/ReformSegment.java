/*
 * Segment contract: hashing, equality and cloning, which the outputs use to compare segments.
 */
package com.obnera.bdp.common.outputformat.reform;

public interface ReformSegment {

	abstract int hashCode();

	abstract boolean equals(Object obj);

	ReformSegment clone();

}
