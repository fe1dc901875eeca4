/*
 * Converts a single-table SQL SELECT string into an SqlElement. The element carries the table code
 * and name, the latest control message for that table, the upper-cased select items, and a tree of
 * Condition objects built from the WHERE clause. parse checks the statement's shape with
 * JSqlParser and resolves the table through BizTable and CtlMsg. It then hands the WHERE
 * expression to buildCondition, which dispatches on each operator type, using buildOrChild to
 * group AND operands under OR and buildCompare for binary comparisons. adaptedExpressionField
 * validates each column and upper-cases it inside the parsed tree, so it must run before a field
 * or expression is turned into text.
 */
package com.obnera.bdp.query.condition.assistant;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Compare.Logic;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.FilterSchema;
import com.obnera.bdp.common.condition.QueryScope;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.condition.adapter.ICompareTranslator;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.hbase.control.CelldataRowVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.filter.CompositeFilter;

/**
 * Holds only static helpers and a logger, so calls share no mutable state beyond the parsed
 * statement passed down through them.
 */
public class SqlAssistant {
	private static final Log log = LogFactory.getLog(SqlAssistant.class);
	
	
	/**
	 * Every rejection is a HandleException: non-SELECT, joins, a qualified or aliased table, no
	 * WHERE, a WHERE whose root is not AND, or an unknown table; so even `where a = 1` alone is
	 * refused.
	 */
	public static SqlElement parse(TaskType taskType, String sql) throws Exception {
		// 解析SQL得到抽象语法树
		Statement statement = null;
		// Any parser error is replaced by a generic message and the original exception is dropped.
		try {
			statement = CCJSqlParserUtil.parse(sql);
		} catch (Exception e) {
			throw new HandleException("sql语句不合法");
		}
		if(!(statement instanceof Select)) {
			throw new HandleException("select语句不合法");
		}
		
		PlainSelect select = (PlainSelect) ((Select) statement).getSelectBody();
		if (select.getJoins() != null) {
			throw new HandleException("不支持多表联合查询");
		}
		// FROM 子句代表表达式
		Table table = (Table) select.getFromItem();
		if(table.getDatabase().getDatabaseName() != null || table.getAlias() != null) {
			throw new HandleException("不支持表的数据库名和别名");
		}
		// 如果有distinct，则取出该字段，先忽略

		// 表名
		String tableName = table.getName().toUpperCase();
		// 要查询的字段
		List<String> fieldNames = new ArrayList<>();
		// Each select item is kept as its printed SQL text, upper-cased, so `city` becomes `CITY`,
		// and `*` or an alias stays part of the string.
		for (SelectItem item : select.getSelectItems()) {
			fieldNames.add(item.toString().toUpperCase());
		}
		
		Expression expression = select.getWhere();
		if(expression == null) {
			throw new HandleException("缺失where条件");
		}
		//根条件必须是并且
		if (!(expression instanceof AndExpression)) {
			// Checked before the table lookups, so a malformed WHERE fails without touching
			// configuration.
			throw new HandleException("where根条件要求并且关系");
		}
		// 根条件表
		String tabCode = BizTable.getCodeByName(tableName);
		// A null code means the upper-cased table name is not registered in BizTable.
		if(tabCode == null) {
			throw new HandleException(tableName + "无对应表配置信息");
		}
		// The control message supplies the field layout that adaptedExpressionField uses to accept
		// column names.
		CtlMsg ctlMsg = CtlMsg.getLatestCtlMsg(tabCode);
		if(ctlMsg == null) {
			throw new HandleException(tabCode + "无对应表配置信息");
		}
		
		// The root starts empty; because the WHERE root is an AndExpression, buildCondition marks
		// it AND and fills it in place.
		Condition rootCond = new Condition().setFilterSchema(FilterSchema.HDATA);
		buildCondition(taskType, ctlMsg, expression, rootCond);
		
		// The result is assembled only after the whole WHERE tree has been built, so a failing
		// clause yields no partial SqlElement.
		SqlElement sqlEle = new SqlElement();
		sqlEle.setTableCode(tabCode);
		sqlEle.setTableName(tableName);
		sqlEle.setCtlMsg(ctlMsg);
		sqlEle.setFieldNames(fieldNames);
		sqlEle.setCondition(rootCond);
		return sqlEle;
	}
	
	/**
	 * A Parenthesis, or an AND directly under an OR, opens a nested Condition. Other AND and OR
	 * children are added to the condition passed in, and each call sets that condition's logic, so
	 * `(a OR b)` becomes one child group under the root.
	 */
	private static void buildCondition(TaskType taskType, CtlMsg ctlMsg, Expression expression, Condition condition) throws Exception {
		if(expression instanceof Parenthesis) {
			Parenthesis parenthesis = (Parenthesis) expression;
			Condition newCond = new Condition().setFilterSchema(FilterSchema.HDATA);
			buildCondition(taskType, ctlMsg, parenthesis.getExpression(), newCond);
			condition.add(newCond);
		} else if(expression instanceof AndExpression) {
			condition.setAnd();
			buildCondition(taskType, ctlMsg, ((AndExpression) expression).getLeftExpression(), condition);
			buildCondition(taskType, ctlMsg, ((AndExpression) expression).getRightExpression(), condition);
		} else if(expression instanceof OrExpression) {
			// Likewise `a OR b OR c` is OR(OR(a,b),c), and the inner OR reaches the same condition
			// through buildOrChild, keeping one flat OR list.
			condition.setOr();
			buildOrChild(taskType, ctlMsg, ((OrExpression) expression).getLeftExpression(), condition);
			buildOrChild(taskType, ctlMsg, ((OrExpression) expression).getRightExpression(), condition);
		} else if(expression instanceof EqualsTo) {
			buildCompare(taskType, ctlMsg, (BinaryExpression) expression, Compare.Logic.equal, condition);
		} else if(expression instanceof NotEqualsTo) {
			buildCompare(taskType, ctlMsg, (BinaryExpression) expression, Compare.Logic.notEqual, condition);
		} else if(expression instanceof GreaterThan) {
			buildCompare(taskType, ctlMsg, (BinaryExpression) expression, Compare.Logic.greaterThan, condition);
		} else if(expression instanceof GreaterThanEquals) {
			buildCompare(taskType, ctlMsg, (BinaryExpression) expression, Compare.Logic.greaterEqual, condition);
		} else if(expression instanceof MinorThan) {
			buildCompare(taskType, ctlMsg, (BinaryExpression) expression, Compare.Logic.lessThan, condition);
		} else if(expression instanceof MinorThanEquals) {
			buildCompare(taskType, ctlMsg, (BinaryExpression) expression, Compare.Logic.lessEqual, condition);
		} else if(expression instanceof Between) {
			Between between = (Between) expression;
			Expression leftExpr = between.getLeftExpression();
			Expression startExpr = between.getBetweenExpressionStart();
			Expression endExpr = between.getBetweenExpressionEnd();
			if (!(leftExpr instanceof Column)) {
				throw new HandleException("between表达式不合法：" + expression);
			}
			// The column is validated and upper-cased in the tree first, so the following toString
			// yields the upper-case field name; null means no column set is collected.
			adaptedExpressionField(taskType, ctlMsg, leftExpr, null);
			String field = leftExpr.toString();
			Value.TYPE valueType = CompareBuilder.getValueType(taskType, ctlMsg, field);
			// BETWEEN becomes one Compare carrying both bounds; NOT BETWEEN is expressed with
			// notEqual and plain BETWEEN with equal, the same mapping used for IN.
			Logic logic = between.isNot() ? Logic.notEqual : Logic.equal;
			String valueLow = getValue(startExpr);
			String valueHigh = getValue(endExpr);
			Compare compare = CompareBuilder.buildCompare(field, valueType, valueLow, valueHigh, logic).setFilterSchema(FilterSchema.HDATA);
			condition.add(compare);
		} else if(expression instanceof IsNullExpression) {
			IsNullExpression isNullExpression = (IsNullExpression) expression;
			Expression leftExpr = isNullExpression.getLeftExpression();
			if (!(leftExpr instanceof Column)) {
				throw new HandleException("isNull表达式不合法：" + expression);
			}
			adaptedExpressionField(taskType, ctlMsg, leftExpr, null);
			String field = leftExpr.toString();
			Value.TYPE valueType = CompareBuilder.getValueType(taskType, ctlMsg, field);
			Logic logic = isNullExpression.isNot() ? Logic.notNull : Logic.isNull;
			// IS NULL and IS NOT NULL carry no operand, so a null value is passed on purpose.
			String value = null;
			Compare compare = CompareBuilder.buildCompare(field, valueType, value, logic).setFilterSchema(FilterSchema.HDATA);
			condition.add(compare);
		} else if (expression instanceof LikeExpression) {
			LikeExpression likeExpression = (LikeExpression) expression;
			Expression leftExpr = likeExpression.getLeftExpression();
			if (!(leftExpr instanceof Column)) {
				throw new HandleException("like表达式不合法：" + expression);
			}
			adaptedExpressionField(taskType, ctlMsg, leftExpr, null);
			String field = leftExpr.toString();
			Value.TYPE valueType = CompareBuilder.getValueType(taskType, ctlMsg, field);
			Logic logic = likeExpression.isNot() ? Logic.notLike : Logic.like;
			// The pattern is read as a literal by getValue, so `LIKE col` or any non-literal
			// pattern throws.
			String	value = getValue(likeExpression.getRightExpression());
			Compare compare = CompareBuilder.buildCompare(field, valueType, value, logic).setFilterSchema(FilterSchema.HDATA);
			condition.add(compare);
		} else if (expression instanceof InExpression) {
			InExpression inExpression = (InExpression) expression;
			Expression leftExpr = inExpression.getLeftExpression();
			ItemsList itemsList = inExpression.getRightItemsList();
			// Only a column on the left and an explicit value list on the right are accepted; a
			// subquery or other item list is rejected.
			if (leftExpr instanceof Column && itemsList instanceof ExpressionList) {
				adaptedExpressionField(taskType, ctlMsg, leftExpr, null);
				String field = leftExpr.toString();
				Value.TYPE valueType = CompareBuilder.getValueType(taskType, ctlMsg, field);
				// Every list element must be a string or numeric literal; for `imsi in ('1','2')`
				// the array is {"1","2"} with equal logic.
				Logic logic = inExpression.isNot() ? Logic.notEqual : Logic.equal;
				List<Expression> expressionList = ((ExpressionList) itemsList).getExpressions();
				List<String> values = new ArrayList<>();
				for (Expression valueExpr : expressionList) {
					values.add(getValue(valueExpr));
				}
				String[] valueArr = values.toArray(new String[values.size()]);
				Compare compare = CompareBuilder.buildCompare(field, valueType, valueArr, logic).setFilterSchema(FilterSchema.HDATA);
				condition.add(compare);
			} else {
				throw new HandleException("in表达式不合法：" + expression);
			}
		} else {
			// Anything else, such as a function call, a bare column or a NOT wrapper, stops the
			// whole parse.
			throw new HandleException("不支持表达式：" + expression);
		}
	}
	
	/**
	 * An AND directly under an OR gets its own Condition; otherwise the recursive AND call would
	 * set the OR condition to AND. For `(a=1 AND b=2 OR c=3)` the group becomes OR[AND[a,b], c].
	 * Any other operand, including a nested OR, is added straight to the OR condition.
	 */
	private static void buildOrChild(TaskType taskType, CtlMsg ctlMsg, Expression expression, Condition condition) throws Exception {
		if(expression instanceof AndExpression) {
			Condition newCond = new Condition().setFilterSchema(FilterSchema.HDATA);
			buildCondition(taskType, ctlMsg, expression, newCond);
			condition.add(newCond);
		} else {
			buildCondition(taskType, ctlMsg, expression, condition);
		}
	}
	
	/**
	 * When neither side is arithmetic, the left is taken as the column and the right as a literal.
	 * For example, `endtime >= '2016-11-15 11:00:00'` becomes Compare(ENDTIME, its type, that
	 * text, greaterEqual). Otherwise the whole comparison is kept as an expression string with its
	 * columns.
	 */
	private static void buildCompare(TaskType taskType, CtlMsg ctlMsg, BinaryExpression expression, Logic logic, Condition condition) throws Exception {
		if (!validateArithmeticExpression(expression.getLeftExpression())
			&& !validateArithmeticExpression(expression.getRightExpression())) {
			adaptedExpressionField(taskType, ctlMsg, expression.getLeftExpression(), null);
			String field = expression.getLeftExpression().toString();
			Value.TYPE valueType = CompareBuilder.getValueType(taskType, ctlMsg, field);
			String value = getValue(expression.getRightExpression());
			Compare compare = CompareBuilder.buildCompare(field, valueType, value, logic).setFilterSchema(FilterSchema.HDATA);
			condition.add(compare);
		} else {
			// The HashSet drops repeats, so `a * a > 5` lists A once; list order follows the set
			// and is not fixed.
			Set<String> columns = new HashSet<>();
			adaptedExpressionField(taskType, ctlMsg, expression.getLeftExpression(), columns);
			adaptedExpressionField(taskType, ctlMsg, expression.getRightExpression(), columns);
			// Must follow the two calls above, which upper-case the columns in the tree; for `a +
			// b = 10` the text becomes `A + B == 10` with columns {A, B}.
			String expr = toArithmeticString(expression);
			log.debug("算术表达式：" + expr);
			condition.add(new com.obnera.bdp.common.condition.Expression(expr, new ArrayList<String>(columns)));
		}
	}
	
	
	
	/**
	 * A string literal is returned without its quotes, and a number in its printed form; any other
	 * node throws a plain Exception rather than HandleException.
	 */
	private static String getValue(Expression expression) throws Exception{
		if (expression instanceof StringValue) {
			return ((StringValue) expression).getValue();
		} else if (expression instanceof LongValue || expression instanceof DoubleValue) {
			return expression.toString();
		} 
		throw new Exception("不支持值类型" + expression.getClass().getName() + "：" + expression);
	}
	
	/**
	 * Operands print through their own toString, so nested parentheses survive. Only `=` is
	 * rewritten, to `==`; `>=`, `<>` and the rest pass through unchanged, and a negated expression
	 * gets a leading `NOT `.
	 */
	private static String toArithmeticString(BinaryExpression expression) {
		StringBuilder sb = new StringBuilder();
		if(expression.isNot()) {
			sb.append("NOT ");
		}
		sb.append(expression.getLeftExpression()).append(" ");
		if("=".equals(expression.getStringExpression())) {
			//将等号转为两个等号
			sb.append("==").append(" ");
		} else {
			sb.append(expression.getStringExpression()).append(" ");
		}
		sb.append(expression.getRightExpression()).toString();
		return sb.toString();
	}
	
	/**
	 * 验证算术表达式是否合法
	 * @param expression
	 * @throws Exception
	 */
	private static boolean validateArithmeticExpression(Expression expression) throws Exception {
		// A binary node counts as arithmetic only for +, -, * or /; any other binary operator in
		// an operand, such as a comparison, throws.
		if(expression instanceof BinaryExpression) {
			if(!(expression instanceof Addition) && !(expression instanceof Subtraction)
			   && !(expression instanceof Multiplication) &&  !(expression instanceof Division)) {
				throw new Exception("不支持算术表达式：" + expression);
			}
			return true;
		} else if(expression instanceof Parenthesis) {
			// Parentheses are unwrapped, so `(a + b)` counts as arithmetic and `(a)` does not;
			// columns and literals return false.
			return validateArithmeticExpression(((Parenthesis) expression).getExpression());
		}
		return false;
	}
	
	private static void adaptedExpressionField(TaskType taskType, CtlMsg ctlMsg, Expression expression, Set<String> columns) throws Exception{
		// A name is accepted if the control message knows it (index not negative) or the task type
		// has a translator for it; either way it is kept.
		if(expression instanceof Column) {
			Column column = (Column) expression;
			String columnName = column.getColumnName().toUpperCase();
			int fieldIndex = ctlMsg.getFieldIndexByName(columnName);
			if(fieldIndex < 0) {
				// 在控制信息中取不到字段，查看翻译适配器中是否存在
				ICompareTranslator translator = taskType.getFieldTranslator(columnName);
				if(translator == null) {
					throw new HandleException(new StringBuilder("字段名不合法：").append(columnName).toString()); 
				}
			}
			// Rewriting the name in the tree is what makes later toString calls produce upper-case
			// fields and expressions.
			column.setColumnName(columnName);
			// Callers that only validate pass null, so nothing is collected.
			if(columns != null) {
				columns.add(columnName);
			}
		} else if(expression instanceof BinaryExpression) {
			BinaryExpression binaryExpression = (BinaryExpression) expression;
			adaptedExpressionField(taskType, ctlMsg, binaryExpression.getLeftExpression(), columns);
			adaptedExpressionField(taskType, ctlMsg, binaryExpression.getRightExpression(), columns);
		} else if(expression instanceof Parenthesis) {
			adaptedExpressionField(taskType, ctlMsg, ((Parenthesis) expression).getExpression(), columns);
		}
	}
	
	/**
	 * Manual run: parses a time-range and IMSI-list query for the XDR task type and prints the
	 * table and select items. It then converts the condition tree into an HBase filter with a V2
	 * row-version scope and prints the condition again.
	 */
	public static void main(String[] args) throws Exception {
		String sql = "select city,cell_id from mlte_s1u_httplog_f2 "
				   +"where endtime >= '2016-11-15 11:00:00' and endtime < '2016-11-16 12:00:00' "
				   + "and imsi in ('460000000000001', '460000000000002') ";
		SqlElement sqlEle = parse(TaskType.XDR, sql);
		System.out.println(sqlEle.getTableName() + ":" + sqlEle.getFieldNames());
		System.out.println(sqlEle.getCondition().toString());
		QueryScope scope = new QueryScope(CtlMsg.getLatestCtlMsg("50"), CelldataRowVersion.V2);
		CompositeFilter filter = (CompositeFilter) sqlEle.getCondition().toHbaseFilter(scope);
		System.out.println(filter);
		System.out.println(sqlEle.getCondition().toString());
	}
}
