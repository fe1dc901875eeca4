/*
 * An empty class with no fields or methods.
 */
package com.obnera.bdp.query.solr;

public class SolrConstant {
}
