/*
 * Resume state for the day-by-day number search; adds nothing.
 */
package com.obnera.bdp.query.hbase.identity;

import com.obnera.bdp.query.hbase.HbaseSimpleQueryOffset;

public class IdentitySimpleCursor extends HbaseSimpleQueryOffset {
	
}
