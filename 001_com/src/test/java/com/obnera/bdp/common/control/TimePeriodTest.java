package com.obnera.bdp.common.control;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class TimePeriodTest {

	private static long time(String s) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s).getTime();
	}

	@Test
	public void namesTablesByPeriodStart() throws Exception {
		long wednesday = time("2015-11-18 13:45");
		assertEquals("xdr_89_2015-11-18", TimePeriod.DAY.getHtable("xdr_", "89", wednesday));
		assertEquals("xdr_89_2015-11-16", TimePeriod.WEEK.getHtable("xdr_", "89", wednesday));
		// a Sunday still belongs to the week begun on Monday
		assertEquals("xdr_89_2015-11-16", TimePeriod.WEEK.getSCollection("xdr_", "89", time("2015-11-22 23:59")));
		// index tables: prefix and period from commonConf.properties, no domain code
		assertEquals("hindex_2015-11-18", ClusterConstant.INDEX_HTABLE_PERIOD.getHtable(ClusterConstant.INDEX_HTABLE_NAME_BASE, null, wednesday));
	}

	@Test
	public void splitsRangeIntoPeriodsFromControlPoint() throws Exception {
		long start = time("2015-11-18 13:45");
		long end = time("2015-11-25 10:00");

		TimeScope day1 = TimePeriod.DAY.getTimeScope(start, end, 1);
		assertEquals("[2015-11-19,2015-11-20]", day1.toDayScopeString());
		assertEquals("000000", day1.getStartTime());

		// the first week is clipped to the start and ends at the next Monday
		TimeScope week0 = TimePeriod.WEEK.getTimeScope(start, end, 0);
		assertEquals("[2015-11-18,2015-11-23]", week0.toDayScopeString());
		assertEquals("134500", week0.getStartTime());
		assertEquals("000000", week0.getEndTime());
		TimeScope week1 = TimePeriod.WEEK.getTimeScope(start, end, 1);
		assertEquals("[2015-11-23,2015-11-25]", week1.toDayScopeString());
		assertEquals("100000", week1.getEndTime());
	}
}
