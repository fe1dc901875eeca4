/*
 * Adds nothing to ConcurrentQueryOffset; the Solr search processor casts session offsets to this
 * type.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.query.search.ConcurrentQueryOffset;

public class SolrQueryOffset extends ConcurrentQueryOffset {

}
