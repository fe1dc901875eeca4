/*
 * Names the three reform modes: simple, segment and tablet.
 */
package com.obnera.bdp.common.outputformat.reform;

public enum ReformType {
	simple, segment, tablet;
}
