/*
 * A Hadoop-serializable filter condition. match parses a field string with the condition's type
 * and tests it against the single bound value or the value set, depending on the logic. write and
 * readFields share one layout: logic name, type name, then for the value and for the set a
 * presence flag followed by type-name/text pairs, with the set prefixed by its count. The two
 * methods must change together.
 */
package com.obnera.bdp.common.model.mr;

import com.obnera.bdp.common.condition.Compare.Logic;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.condition.Value.TYPE;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.hadoop.io.WritableComparable;

public class ValueCondition implements WritableComparable<ValueCondition>{

	private Logic logic;
	private TYPE type;
	private Value value;
	/**
	 * Read by equal, as a membership test, and by like, where each entry is a regex; the single
	 * value serves the ordered comparisons and notEqual.
	 */
	private Set<Value> valueSet;
	
	@Override
	public void write(DataOutput output) throws IOException {
		output.writeUTF(logic.name());
		output.writeUTF(type.name());
		if(this.value != null) {
			output.writeBoolean(true);
			// Each value writes its own type name, so readFields can rebuild it with Value.toValue
			// apart from the condition's type.
			output.writeUTF(this.value.getType().name());
			output.writeUTF(this.value.toString());
		}else {
			output.writeBoolean(false);			
		}
		if(valueSet != null) {
			output.writeBoolean(true);
			output.writeInt(valueSet.size());
			Iterator<Value> iterValue = valueSet.iterator();
			while(iterValue.hasNext()) {
				Value value = iterValue.next();
				output.writeUTF(value.getType().name());
				output.writeUTF(value.toString());
			}
		}else {
			output.writeBoolean(false);			
		}
	}
	
	@Override
	public void readFields(DataInput input) throws IOException {
		logic = Logic.valueOf(input.readUTF());
		type = TYPE.valueOf(input.readUTF());
		// When a presence flag is false, the field is left null.
		value = null;
		valueSet = null;
		if(input.readBoolean()) {
			// This local type shadows the field, so the condition's own type read above stays
			// unchanged.
			TYPE type = TYPE.valueOf(input.readUTF());
			value = Value.toValue(type, input.readUTF());
		}
		if(input.readBoolean()) {
			valueSet = new HashSet<Value>();
			int valueSize = input.readInt();
			for(int k=0;k<valueSize;k++) {
				TYPE type = TYPE.valueOf(input.readUTF());
				Value value = Value.toValue(type, input.readUTF());
				valueSet.add(value);
			}
		}
	}
	
	@Override
	public int compareTo(ValueCondition o) {
		return 0;
	}

	public Logic getLogic() {
		return logic;
	}

	public void setLogic(Logic logic) {
		this.logic = logic;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public Value getValue() {
		return value;
	}

	public void setValue(Value value) {
		this.value = value;
	}

	public Set<Value> getValueSet() {
		return valueSet;
	}

	public void setValueSet(Set<Value> valueSet) {
		this.valueSet = valueSet;
	}

	/**
	 * Parses the string with the condition's type. Every logic except isNull and notNull returns
	 * false for a null parsed value before comparing. Example: lessThan with bound 10 and input
	 * "7" returns true.
	 */
	public boolean match(String valueStr) {
		Value value = Value.toValue(type, valueStr);
		switch(logic) {
		case equal:
			if(value.isNull()) {
				return false;
			}
			return valueSet.contains(value);
		case lessThan:
			if(value.isNull()) {
				return false;
			}			
			return value.compareTo(this.value) < 0;
		case lessEqual:
			if(value.isNull()) {
				return false;
			}			
			return value.compareTo(this.value) <= 0;
		case greaterEqual:
			if(value.isNull()) {
				return false;
			}			
			return value.compareTo(this.value) >= 0;
		case greaterThan:
			if(value.isNull()) {
				return false;
			}
			return value.compareTo(this.value) > 0;
		case notEqual:
			if(value.isNull()) {
				return false;
			}
			return !value.equals(this.value);
		case like:
			if(value.isNull()) {
				return false;
			}
			for(Value v : valueSet) {
				// String.matches needs the whole string to match: pattern "ab.*" accepts "abc",
				// but pattern "b" rejects it.
				if(value.toString().matches(v.toString())) {
					return true;
				}				
			}
			return false;
		case isNull:
			return value.isNull();
		case notNull:
			return !value.isNull();
		default:
			break;
		}
		// Reached only through the default branch, for a logic with no case above.
		return false;
	}

	@Override
	public String toString() {
		return logic + " " + type + " " + value + " " + valueSet + " ";
	}
	
}
