/*
 * Ordered map from field to its condition, kept in insertion order so that matching checks
 * conditions in the order they were added.
 */
package com.obnera.bdp.common.model.mr;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Value;

import java.util.HashSet;
import java.util.LinkedHashMap;

public class FieldConditionPairs extends LinkedHashMap<FieldKey, ValueCondition>{
	
	private static final long serialVersionUID = -3636128993330052103L;

	/**
	 * @param logic
	 * @param type
	 * @param key
	 * @param valueStr
	 */
	public void addKV(Compare.Logic logic, Value.TYPE type, FieldKey key, String valueStr){
		// The first addKV for a key fixes the stored logic and type; for equal logic each value is
		// added to a set, so adding a and then b gives {a, b}, while any other logic makes each
		// call replace the single value.
		ValueCondition valueCondition = get(key);
		if(valueCondition == null){
			valueCondition = new ValueCondition();
			valueCondition.setLogic(logic);
			valueCondition.setType(type);
			put(key, valueCondition);
		}
		Value value = Value.toValue(type, valueStr);
		if(logic == Compare.Logic.equal){
			if(valueCondition.getValueSet() == null){
				valueCondition.setValueSet(new HashSet<Value>());
			}
			valueCondition.getValueSet().add(value);
		}else{
			valueCondition.setValue(value);
		}
	}
}
