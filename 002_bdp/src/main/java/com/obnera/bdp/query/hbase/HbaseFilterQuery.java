/*
 * Builds a table filter query from a condition. Each field is renamed to the field actually stored
 * in the table, and the select list is taken from the fields the table does not discard.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.config.FieldAdapter;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.search.TableFilterQuery;

import java.util.ArrayList;
import java.util.List;

public class HbaseFilterQuery extends TableFilterQuery {
    public HbaseFilterQuery(String tabCode, List<Field> fields, ICompare condition, List<String> selectFields) {
        super(tabCode, fields, condition, selectFields);
    }

    public static HbaseFilterQuery createTableFilterQuery(CtlMsg tabMsg, Condition condition){
        List<Field> conditionFields = new ArrayList<>();
        Condition indexCondition = new Condition();
        // Only Compare elements are kept. Any other ICompare in the condition is dropped from the
        // result.
        for(int i = 0; i < condition.size(); i++) {
            ICompare icompare = (ICompare)condition.get(i);
            if(icompare instanceof Compare) {
                Compare compare = (Compare)icompare;
                // 设定查询字段为实际存储字段
                String ctlFieldName = FieldAdapter.getTableFieldByComplexField(tabMsg.tableCode, ((Field)compare.left).getName());
                if (ctlFieldName != null) {
                    // The compare is cloned before its left side is replaced, so the caller's
                    // condition is not changed. Unmapped compares are shared as they are.
                    Compare compareNew = (Compare)compare.clone();
                    compareNew.left = new Field(ctlFieldName);
                    conditionFields.add((Field)compareNew.left);
                    indexCondition.add(compareNew);
                } else {
                    conditionFields.add((Field)compare.left);
                    indexCondition.add(compare);
                }
            }
        }
        List<String> selectFields = FieldAdapter.filterDiscardFields(tabMsg);
        return new HbaseFilterQuery(tabMsg.tableCode, conditionFields, indexCondition, selectFields);
    }
}
