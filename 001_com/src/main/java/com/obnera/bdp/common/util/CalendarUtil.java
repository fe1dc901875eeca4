package com.obnera.bdp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Period starts in the JVM default time zone. Weeks start on Monday, as the control point
 * 2000-01-03 of ClusterConstant does.
 */
public class CalendarUtil {

	/**
	 * Local midnight of the day holding datetime.
	 */
	public static long getDayStart(long datetime) {
		return getDayCalendar(datetime).getTimeInMillis();
	}

	/**
	 * Local midnight of the Monday of the week holding datetime; a Sunday belongs to the week
	 * begun six days before.
	 */
	public static long getWeekStart(long datetime) {
		Calendar c = getDayCalendar(datetime);
		// Calendar numbers Sunday 1 and Monday 2, so this is the count of days since Monday.
		c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		return c.getTimeInMillis();
	}

	public static long getMonthStart(long datetime) {
		Calendar c = getDayCalendar(datetime);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	public static long getYearStart(long datetime) {
		Calendar c = getDayCalendar(datetime);
		c.set(Calendar.DAY_OF_YEAR, 1);
		return c.getTimeInMillis();
	}

	/**
	 * Adds amount units of a Calendar field (Calendar.YEAR, MONTH, WEEK_OF_YEAR, DAY_OF_YEAR, as
	 * TimePeriod.type holds them) to datetime.
	 */
	public static long plusDate(long datetime, int calendarField, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(datetime);
		c.add(calendarField, amount);
		return c.getTimeInMillis();
	}

	/**
	 * Start of the period holding t, periods being counted in steps of period from controlPoint:
	 * controlPoint + floor((t - controlPoint) / period) * period, also for t before controlPoint.
	 */
	public static long getCollectionStart(long controlPoint, long period, long t) {
		return controlPoint + Math.floorDiv(t - controlPoint, period) * period;
	}

	/**
	 * The next moment at the given time of day ("HH:mm:ss"): today if it is still to come,
	 * otherwise tomorrow.
	 */
	public static Date getCustomDate(String time) throws ParseException {
		Calendar t = Calendar.getInstance();
		t.setTime(new SimpleDateFormat("HH:mm:ss").parse(time));
		Calendar c = getDayCalendar(System.currentTimeMillis());
		c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, t.get(Calendar.SECOND));
		if (c.getTimeInMillis() <= System.currentTimeMillis()) {
			c.add(Calendar.DATE, 1);
		}
		return c.getTime();
	}

	private static Calendar getDayCalendar(long datetime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(datetime);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
