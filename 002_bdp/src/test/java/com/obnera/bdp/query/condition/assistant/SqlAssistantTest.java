/*
 * Checks that SqlAssistant.parse reads a SQL select for the XDR task type into a SqlElement. The
 * table name resolves to its code and control message, the field names are upper-cased, and the
 * where clause becomes a tree of Compare and Condition nodes. The first test covers a chain of
 * ANDs; the second checks that AND binding tighter than OR survives as nested groups.
 */
package com.obnera.bdp.query.condition.assistant;

import static org.junit.Assert.assertEquals;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.query.call.TaskType;

import java.util.Arrays;

import org.junit.Test;

public class SqlAssistantTest {

	@Test
	public void parsesSelectIntoTableFieldsAndCondition() throws Exception {
		// The lower-case name mlte_s1u_httplog_f2 resolves to code 50. "in" becomes an equal in
		// the multiple scene, and like 'http%' stays a like.
		SqlElement sqlEle = SqlAssistant.parse(TaskType.XDR, "select city,uri from mlte_s1u_httplog_f2 "
				+ "where starttime >= '2016-11-15 11:00:00' and endtime < '2016-11-15 12:00:00' "
				+ "and city in ('10314', '10318') and uri like 'http%'");
		assertEquals("50", sqlEle.getTableCode());
		assertEquals("MLTE_S1U_HTTPLOG_F2", sqlEle.getTableName());
		assertEquals("50", sqlEle.getCtlMsg().tableCode);
		assertEquals(Arrays.asList("CITY", "URI"), sqlEle.getFieldNames());

		// the nested ANDs land flat in the root condition, in the order written
		StringBuilder compares = new StringBuilder();
		for (ICompare icompare : sqlEle.getCondition()) {
			Compare compare = (Compare) icompare;
			compares.append(compare.left.getName()).append(':').append(compare.getLogic())
					.append(':').append(compare.getScene()).append(' ');
		}
		assertEquals("STARTTIME:greaterEqual:single ENDTIME:lessThan:single CITY:equal:multiple URI:like:single ",
				compares.toString());
	}

	@Test
	public void andUnderOrKeepsItsOwnGroup() throws Exception {
		// city = a OR (city = b AND uri like c): the AND must not turn the OR group into an AND
		SqlElement sqlEle = SqlAssistant.parse(TaskType.XDR, "select city from mlte_s1u_httplog_f2 "
				+ "where starttime >= '2016-11-15 11:00:00' "
				+ "and (city = '10314' or city = '10318' and uri like 'http%')");
		// Index 1 because index 0 is the starttime compare; the parenthesised part becomes one
		// Condition joined by or.
		Condition group = (Condition) sqlEle.getCondition().get(1);
		assertEquals(ICompare.Connector.or, group.getConnector());
		assertEquals(2, group.size());
		// The group holds city = '10314' and, second, the city = '10318' and uri like pair as its
		// own and-Condition.
		assertEquals(ICompare.Connector.and, ((Condition) group.get(1)).getConnector());
	}
}
