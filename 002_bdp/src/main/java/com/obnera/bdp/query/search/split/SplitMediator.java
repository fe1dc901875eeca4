/*
 * Empty abstract base type in the split package; it declares no members.
 */
package com.obnera.bdp.query.search.split;

public abstract class SplitMediator {
	
}
