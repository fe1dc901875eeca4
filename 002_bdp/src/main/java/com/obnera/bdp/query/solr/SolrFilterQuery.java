/*
 * A Solr-named subtype of TableFilterQuery that adds nothing and passes all four constructor
 * arguments to its parent.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.query.search.TableFilterQuery;

import java.util.List;

public class SolrFilterQuery extends TableFilterQuery {
    public SolrFilterQuery(String tabCode, List<Field> fields, ICompare condition, List<String> selectFields) {
        super(tabCode, fields, condition, selectFields);
    }
}
