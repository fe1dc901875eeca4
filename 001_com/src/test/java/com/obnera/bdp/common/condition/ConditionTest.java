/*
 * Checks the texts that Condition and Compare produce for SQL and Solr, and how they build HBase
 * row-key filters and clone themselves. The compares cover equal, multi-value IN, range, like
 * escaping, and negated multi-value and range.
 */
package com.obnera.bdp.common.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.common.condition.Compare.Logic;
import com.obnera.bdp.common.condition.Compare.Scene;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class ConditionTest {

	@Test
	public void turnsComparesIntoSqlAndSolrQuery() {
		// The IMSI compare is marked OR, yet the SQL still joins with "and" while the Solr query
		// puts OR after it.
		Condition condition = new Condition(
				new Compare(new Field("MSISDN"), new ValueText("13800138000"), Logic.equal),
				new Compare(new Field("IMSI"), new ValueArray<String>(Value.TYPE.TEXT,
						new Array<String>(Value.TYPE.TEXT, "460001", "460'02")), Logic.equal, Scene.multiple).setOr(),
				// range bounds are rebuilt as values of the array's type (TIME here)
				new Compare(new Field("STARTTIME"), new ValueArray<String>(Value.TYPE.TIME,
						new Array<String>(Value.TYPE.TIME, "080000", "120000")), Logic.equal, Scene.range));

		// The single quote in 460'02 is doubled in SQL, and a range becomes >= on the first bound
		// and < on the second.
		assertEquals("(MSISDN = '13800138000' and IMSI in ('460001','460''02')"
				+ " and (STARTTIME >= '080000' and STARTTIME < '120000'))", condition.toDBSql(null));
		// a compare's own connector follows it; other fields get the _s suffix
		assertEquals("(MSISDN_s:13800138000 AND IMSI_s:(460001 460'02) OR STARTTIME_s:[080000 TO 120000])",
				condition.toSolrQuery(null));

		Compare like = new Compare(new Field("URL"), new ValueText("a-b*?c"), Logic.like);
		// As asserted, the hyphen is escaped with a backslash, the question mark is dropped and
		// the star is kept.
		assertEquals("URL_s:a\\-b*c", like.toSolrQuery(null));
	}

	@Test
	public void rowKeyNotInAndNotBetweenExclude() throws Exception {
		// notEqual with Scene.multiple acts as NOT IN: 5 is one of 5 and 7 so it is dropped, and 6
		// is kept.
		Compare notIn = rowKeyCompare("5", "7", Scene.multiple);
		assertTrue(dropped(notIn, 5L));
		assertFalse(dropped(notIn, 6L));
		// With Scene.range, notEqual acts as NOT BETWEEN: 15 lies within 10 to 20 so it is
		// dropped, and 25 is kept.
		Compare notBetween = rowKeyCompare("10", "20", Scene.range);
		assertTrue(dropped(notBetween, 15L));
		assertFalse(dropped(notBetween, 25L));
	}

	@Test
	public void cloneKeepsValueTypes() {
		Condition condition = new Condition(new Compare(new Field("URL"), new ValueResource("a.com"), Logic.equal));
		assertEquals(Value.TYPE.RESOURCE, ((Compare) condition.clone().get(0)).right.getType());
	}

	private static Compare rowKeyCompare(String a0, String a1, Scene scene) {
		Compare compare = new Compare(new Field("CALLED"), new ValueArray<String>(Value.TYPE.NUMBER,
				new Array<String>(Value.TYPE.NUMBER, a0, a1)), Logic.notEqual, scene);
		compare.setAttachment(new CompareAttachment.HbaseSubRowCompareAttachment(0, 8));
		compare.setFilterSchema(FilterSchema.HROW);
		return compare;
	}

	private static boolean dropped(Compare compare, long rowKey) throws Exception {
		// filterRowKey returning true means the row is dropped. The key is the long's 8-byte
		// big-endian form from Bytes.toBytes.
		return compare.toHbaseFilter(null).filterRowKey(Bytes.toBytes(rowKey), 0, 8);
	}
}
