/*
 * Spark-specific subtype of the search condition wrapper; adds no members.
 */
package com.obnera.bdp.query.spark;

import com.obnera.bdp.query.search.SearchConditionWrapper;

public class SparkCondition extends SearchConditionWrapper {
}
