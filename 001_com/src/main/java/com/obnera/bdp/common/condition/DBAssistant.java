/*
 * Turns a Compare into an SQL WHERE fragment through one shared instance that dispatches on the
 * Compare's scene. Single values become field op 'value', lists become IN or NOT IN, and
 * two-element ranges become a half-open interval test. Field names pass through unchanged, and
 * single quotes inside values are doubled.
 */
package com.obnera.bdp.common.condition;

/**
 * DBAssistant
 */
public class DBAssistant implements IAssistant<String, String> {
	/**
	 * Created eagerly; the protected constructor still lets subclasses exist.
	 */
	private static DBAssistant instance = new DBAssistant();
	
	protected DBAssistant() {}
	
	public static DBAssistant getInstance() {
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public String toOccurComponent(QueryScope scope, ICompare icompare) {
		Compare compare = (Compare) icompare;
		String left = getField(scope, compare.left.getName());
		// participle, like any scene not listed, falls through to the single-value form.
		switch (compare.getScene()) {
		case single:
			return toSingleOccur(left, compare.right, compare.getLogic());
		case multiple:
			// The multiple and range scenes require right to be a ValueArray, or the cast throws
			// ClassCastException.
			return toMultipleOccur(left, (Array) ((ValueArray) compare.right).getValue(), compare.getLogic());
		case range:
			return toRangeOccur(left, (Array) ((ValueArray) compare.right).getValue(), compare.getLogic());
		default:
			return toSingleOccur(left, compare.right, compare.getLogic());
		}
	}
	
	@Override
	public String getField(QueryScope scope, String left) {
		return left;
	}

	@Override
	public String toSingleOccur(String left, Value<?> value, Compare.Logic logic) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(left).append(logic.ab);;
		// 单引号转义，避免值破坏SQL字面量
		buffer.append("'").append(value.toString().replace("*", "%").replace("'", "''")).append("'");
		return buffer.toString();
	}

	@Override
	public String toMultipleOccur(String left, Array<?> array, Compare.Logic logic) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(left);
		switch (logic) {
		case equal:
			buffer.append(" in ");
			break;
		case notEqual:
			buffer.append(" not in ");
			break;
		default:
			// Only equal and notEqual are allowed for lists; any other logic throws.
			throw new RuntimeException("多值表达式包含非法逻辑运算：" + logic);
		}
		
		buffer.append("(");
		for (Object v : array) {
			buffer.append("'").append(String.valueOf(v).replace("'", "''")).append("'").append(",");
		}
		// Removes the comma after the last value, e.g. values a and b with equal give x in
		// ('a','b').
		buffer.delete(buffer.length() - 1, buffer.length());
		buffer.append(")");
		return buffer.toString();
	}

	@Override
	public String toRangeOccur(String left, Array<?> array, Compare.Logic logic) {
		// The first two elements are the lower and upper bounds; extra elements are ignored, and
		// fewer than two throw IndexOutOfBoundsException.
		Value<?> valueLow = Value.toValue(array.getType(), array.get(0).toString());
		Value<?> valueHigh = Value.toValue(array.getType(), array.get(1).toString());
		
		switch (logic) {
		case equal:
			// equal includes the low bound and excludes the high one: bounds 10 and 20 give (x >=
			// '10' and x < '20'), and notEqual gives the exact complement.
			return "("  + this.toSingleOccur(left, valueLow, Compare.Logic.greaterEqual) 
					+ " and "
					+ this.toSingleOccur(left, valueHigh, Compare.Logic.lessThan) 
						+ ")";
		case notEqual:
			return "("  + this.toSingleOccur(left, valueLow, Compare.Logic.lessThan) 
					+ " or "
					+ this.toSingleOccur(left, valueHigh, Compare.Logic.greaterEqual) 
						+ ")";
		default:
			throw new RuntimeException("范围表达式包含非法逻辑运算：" + logic);
		}
	}

}
