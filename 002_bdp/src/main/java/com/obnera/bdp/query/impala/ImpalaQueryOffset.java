/*
 * Impala-specific query offset type that inherits all its behaviour from the concurrent offset.
 */
package com.obnera.bdp.query.impala;

import com.obnera.bdp.query.search.ConcurrentQueryOffset;

public class ImpalaQueryOffset extends ConcurrentQueryOffset {

}
