/*
 * Takes all of its behaviour from ConcurrentQueryOffset and adds nothing.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.query.search.ConcurrentQueryOffset;

public class HbaseConcurrentQueryOffset extends ConcurrentQueryOffset {

}
