/*
 * Builds the filter query for one table. Each Compare in the top-level condition is kept, and its
 * left field is renamed to the table column that FieldAdapter maps for it. The select list is
 * taken from FieldAdapter.filterDiscardFields. SparkSearchProcessor later reads the select fields
 * to build the SQL.
 */
package com.obnera.bdp.query.spark;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.config.FieldAdapter;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.search.TableFilterQuery;

import java.util.ArrayList;
import java.util.List;

public class SparkFilterQuery extends TableFilterQuery {
	public SparkFilterQuery(String tabCode, List<Field> fields, ICompare condition, List<String> selectFields) {
		super(tabCode, fields, condition, selectFields);
	}

	public static SparkFilterQuery createTableFilterQuery(CtlMsg tabMsg, Condition condition){
		//过滤查询
		List<Field> conditionFields = new ArrayList<Field>();
		Condition indexCondition = new Condition();
		
		// Only direct Compare entries are copied; any other ICompare in the condition is left out
		// of both conditionFields and indexCondition.
		for (int i = 0; i < condition.size(); i++) {
			ICompare icompare = condition.get(i);
			if (icompare instanceof Compare) {
				Compare compare = (Compare) icompare;
				// The left side must be a Field, otherwise the cast throws ClassCastException.
				String ctlFieldName = FieldAdapter.getTableFieldByComplexField(tabMsg.tableCode, ((Field) compare.left).getName());
				if(ctlFieldName != null) {
					// A clone is renamed, so the caller's Compare keeps its original field name.
					Compare compareNew = compare.clone();
					compareNew.left = new Field(ctlFieldName);
					conditionFields.add((Field) compareNew.left);
					indexCondition.add(compareNew);
				} else {
					conditionFields.add((Field) compare.left);
					indexCondition.add(compare);
				}
			}
		}
		//select字段
		List<String> selectFields = FieldAdapter.filterDiscardFields(tabMsg);
		return new SparkFilterQuery(tabMsg.tableCode, conditionFields, indexCondition, selectFields);
	}
}
