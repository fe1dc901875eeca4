/*
 * Impala-specific search condition type that adds nothing to the inherited wrapper.
 */
package com.obnera.bdp.query.impala;

import com.obnera.bdp.query.search.SearchConditionWrapper;

public class ImpalaCondition extends SearchConditionWrapper {
}
