/*
 * Turns a table's control message and a search condition into a filter query for that table. Only
 * comparison entries are kept. Each one's left field is renamed to the table's own column when a
 * complex-field mapping exists. The selected columns are the table's non-discarded fields.
 */
package com.obnera.bdp.query.impala;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.config.FieldAdapter;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.search.TableFilterQuery;

import java.util.ArrayList;
import java.util.List;

public class ImpalaFilterQuery extends TableFilterQuery{

	public ImpalaFilterQuery(String tabCode, List<Field> fields, ICompare condition, List<String> selectFields) {
		super(tabCode, fields, condition, selectFields);
	}
	
	public static ImpalaFilterQuery createTableFilterQuery(CtlMsg tabMsg, Condition condition) {
		List<Field> conditionFields = new ArrayList<>();
		Condition indexCondition = new Condition();
		for (int i = 0; i < condition.size(); ++i) {
			ICompare icompare = (ICompare)condition.get(i);
			// Entries that are not Compare are dropped, so a condition of two comparisons and one
			// other entry yields two fields and a two-entry condition.
			if (icompare instanceof Compare) {
				Compare compare = (Compare)icompare;
				String ctlFieldName = FieldAdapter.getTableFieldByComplexField(tabMsg.tableCode, ((Field)compare.left).getName());
				if (ctlFieldName != null) {
					// The comparison is cloned before its left side is replaced, which leaves the
					// caller's condition unchanged.
					Compare compareNew = compare.clone();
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
		return new ImpalaFilterQuery(tabMsg.tableCode, conditionFields, indexCondition, selectFields);
	}
}
