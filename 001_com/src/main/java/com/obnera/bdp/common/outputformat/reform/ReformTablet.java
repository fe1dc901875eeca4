/*
 * Tablet contract: a column list plus hashing, equality and cloning, used as writer-map keys.
 */
package com.obnera.bdp.common.outputformat.reform;

import java.util.List;

public interface ReformTablet {

	List<String> getColumnArr();

	int hashCode();

	boolean equals(Object obj);

	ReformTablet clone();
}
