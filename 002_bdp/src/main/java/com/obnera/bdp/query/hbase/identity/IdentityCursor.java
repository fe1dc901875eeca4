/*
 * Resume state for the number search; adds nothing to its parent.
 */
package com.obnera.bdp.query.hbase.identity;

import com.obnera.bdp.query.hbase.HbaseConcurrentQueryOffset;

public class IdentityCursor extends HbaseConcurrentQueryOffset {
	
}
