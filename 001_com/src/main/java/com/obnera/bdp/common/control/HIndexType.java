/*
 * Lists two index kinds, with no data attached to either.
 */
package com.obnera.bdp.common.control;

public enum HIndexType {
	CHAIN,RULE;
}
