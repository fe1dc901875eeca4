/*
 * Maps each calendar granularity (day, week, month, year) to the arithmetic used to split a
 * millisecond range into per-period scopes and to name per-period storage. Each constant gets its
 * period start from CalendarUtil, shifts times with Joda, and picks one of two scope strategies.
 * DAY and WEEK step a fixed millisecond interval from a control point. MONTH and YEAR step
 * calendar units from the period start. Both strategies clip the result to the requested range and
 * hand it to TimeScope.getTimeScope, and table and collection names both come from
 * getCollectionTable.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.util.CalendarUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.hadoop.hbase.util.Pair;
import org.joda.time.DateTime;

public enum TimePeriod {
    /**
     * A fixed-interval constant: 86400000 ms is 24 hours, so getTimeScope steps whole 24-hour
     * spans from the control point.
     */
    DAY(6, 86400000L) {
        @Override
        public long getPeriodStart(long datetime) {
            return CalendarUtil.getDayStart(datetime);
        }

        @Override
        public TimeScope getTimeScope(long startTime, long endTime, int spanIndex) {
            return super.getTimeScopeByConstant(startTime, endTime, spanIndex);
        }
        @Override
        public String getHtable(String prefix, String domainCode, long datetime){
            return super.getHtable(prefix, domainCode, datetime);
        }
        @Override
        public String getSCollection(String prefix, String domainCode, long datetime) {
            return super.getSCollection(prefix, domainCode, datetime);
        }

        @Override
        public long plus(long datetime, int count) {
            DateTime dt = new DateTime(datetime);
            // Joda works in the default time zone, so across a daylight-saving change one day here
            // may span 23 or 25 hours, unlike the fixed interval.
            return dt.plusDays(count).getMillis();
        }

        @Override
        public long minus(long datetime, int count) {
            DateTime dt = new DateTime(datetime);
            return dt.minusDays(count).getMillis();
        }

    },WEEK(3, 604800000L) {
        @Override
        public long getPeriodStart(long datetime) {
            return CalendarUtil.getWeekStart(datetime);
        }

        @Override
        public TimeScope getTimeScope(long startTime, long endTime, int spanIndex) {
            return super.getTimeScopeByConstant(startTime, endTime, spanIndex);
        }

        @Override
        public String getHtable(String prefix, String domainCode, long datetime){
            return super.getHtable(prefix, domainCode, datetime);
        }
        @Override
        public String getSCollection(String prefix, String domainCode, long datetime) {
            return super.getSCollection(prefix, domainCode, datetime);
        }

        @Override
        public long plus(long datetime, int count) {
            DateTime dt = new DateTime(datetime);
            return dt.plusWeeks(count).getMillis();
        }

        @Override
        public long minus(long datetime, int count) {
            DateTime dt = new DateTime(datetime);
            return dt.minusWeeks(count).getMillis();
        }

    },MONTH(2, 2592000000L) {
        @Override
        public long getPeriodStart(long datetime) {
            return CalendarUtil.getMonthStart(datetime);
        }

        @Override
        public TimeScope getTimeScope(long startTime, long endTime, int spanIndex) {
            // Months differ in length, so the nominal 30-day interval (2592000000 ms) would drift;
            // scopes are instead stepped in calendar units from the month start.
            return super.getTimeScopeByVariable(startTime, endTime, spanIndex);
        }

        @Override
        public String getHtable(String prefix, String domainCode, long datetime){
            return super.getHtable(prefix, domainCode, datetime);
        }
        @Override
        public String getSCollection(String prefix, String domainCode, long datetime) {
            return super.getSCollection(prefix, domainCode, datetime);
        }

        @Override
        public long plus(long datetime, int count) {
            DateTime dt = new DateTime(datetime);
            // Joda clamps to the last valid day, so day 31 plus one month in a 30-day month gives
            // day 30, and later steps keep the earlier day number.
            return dt.plusMonths(count).getMillis();
        }

        @Override
        public long minus(long datetime, int count) {
            DateTime dt = new DateTime(datetime);
            return dt.minusMonths(count).getMillis();
        }

    },YEAR(1, 31536000000L) {
        @Override
        public long getPeriodStart(long datetime) {
            return CalendarUtil.getYearStart(datetime);
        }

        @Override
        public TimeScope getTimeScope(long startTime, long endTime, int spanIndex) {
            // Uses the same calendar stepping as MONTH, because leap years make the 365-day
            // interval (31536000000 ms) inexact.
            return super.getTimeScopeByVariable(startTime, endTime, spanIndex);
        }

        @Override
        public String getHtable(String prefix, String domainCode, long datetime){
            return super.getHtable(prefix, domainCode, datetime);
        }
        @Override
        public String getSCollection(String prefix, String domainCode, long datetime) {
            return super.getSCollection(prefix, domainCode, datetime);
        }

        @Override
        public long plus(long datetime, int count) {
            DateTime dt = new DateTime(datetime);
            // Starting from a leap day, adding years that land in a non-leap year gives the 28th.
            return dt.plusYears(count).getMillis();
        }

        @Override
        public long minus(long datetime, int count) {
            DateTime dt = new DateTime(datetime);
            return dt.minusYears(count).getMillis();
        }

    };

    /**
     * Passed as the field argument to CalendarUtil.plusDate in getTimeScopeByVariable; only MONTH
     * and YEAR reach that path.
     */
    public final int type;
    /**
     * Nominal period length in milliseconds, read only by getTimeScopeByConstant, so only the DAY
     * and WEEK values affect results.
     */
    public final long interval;

    TimePeriod(int type, long interval) {
        this.type = type;
        this.interval = interval;
    }

    /**
     * Each constant delegates to CalendarUtil; the value anchors both the dated table name and the
     * variable scope stepping.
     */
    public abstract long getPeriodStart(long datetime);

    /**
     * 向前偏移N个时间段
     * @param datetime 起始时间
     * @param count 偏移量(N)
     */
    public abstract long plus(long datetime, int count);

    /**
     * 向后偏移N个时间段
     * @param datetime 起始时间
     * @param count 偏移量(N)
     */
    public abstract long minus(long datetime, int count);

    /**
     * spanIndex picks the n-th period counted from the anchor, starting at 0, and the returned
     * scope is clipped to [startTime, endTime].
     */
    public abstract TimeScope getTimeScope(long startTime, long endTime, int spanIndex);

    /**
     * 返回集合或者HTable名称
     * @param prefix
     * @param domainCode
     * @param datetime
     */
    public String getCollectionTable(String prefix, String domainCode, long datetime){
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and enum
        // constants are shared; it formats in the default time zone.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        //时间段开始时间
        long spanStart = this.getPeriodStart(datetime);
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        // A null domainCode adds neither the code nor the underscore, so the prefix is followed
        // directly by the yyyy-MM-dd of the period start.
        if(domainCode != null)
            sb.append(domainCode).append("_");
        sb.append(sf.format(new Date(spanStart)));
        return sb.toString();
    }

    public String getHtable(String prefix, String domainCode, long datetime){
        return getCollectionTable(prefix, domainCode,datetime);
    }
    public String getSCollection(String prefix, String domainCode, long datetime){
        return getCollectionTable(prefix, domainCode, datetime);
    }

    public TimeScope getTimeScopeByConstant(long startTime, long endTime, int spanIndex){
        // Example: with collection start C, interval 86400000 and spanIndex 2, the pair is
        // (C+172800000, C+259200000). A startTime later than the first value replaces it, and an
        // endTime earlier than the second value replaces it, so the first and last spans of a
        // range can be partial.
        Pair<Long,Long> timePair = TimeScope.getControlledTimePeriod(ClusterConstant.CONTROL_POINT,startTime,endTime,spanIndex,interval);
        //开始时间：当结果小于startTime的值,取startTime,endTime同样
        long periodStartTime = timePair.getFirst() < startTime ? startTime : timePair.getFirst();
        long periodEndTime = timePair.getSecond() > endTime? endTime : timePair.getSecond();
        TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);
        return timeScope;
    }

    public TimeScope getTimeScopeByVariable(long startTime, long endTime, int spanIndex){
        //时间段开始时间
        long spanStart = this.getPeriodStart(startTime);
        //开始时间：当结果小于startTime的值,取startTime
        long periodStartTime = CalendarUtil.plusDate(spanStart, type, spanIndex);
        if(periodStartTime < startTime)
            periodStartTime = startTime;
        //结束时间：当结果大于的endTime值,取endTime
        long periodEndTime = CalendarUtil.plusDate(spanStart, type, spanIndex+1);
        if(periodEndTime > endTime)
            periodEndTime = endTime;
        TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);
        return timeScope;
    }

    /**
     * Prints the Monday of the current week at midnight. DAY_OF_WEEK runs from Sunday=1 to
     * Saturday=7, so dayOfWeek is 0 to 6 with Monday at 1. Wednesday gives 3 and an offset of -2.
     * Sunday gives 0 and an offset of +1, which is the following Monday.
     */
    public static void main(String[] args) {
        Calendar c = Calendar.getInstance();

        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) -1;
        System.out.println(dayOfWeek);
        int mondayPlus = dayOfWeek == 1 ? 0 : 1 - dayOfWeek;
        c.add(Calendar.DATE, mondayPlus);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        System.out.println(format.format(c.getTime()));
    }
}
