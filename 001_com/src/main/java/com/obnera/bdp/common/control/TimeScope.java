/*
 * Turns a millisecond range into date and HHmmss strings for its two ends, and computes aligned
 * period boundaries for TimePeriod. getTimeScope is the factory that fills every field.
 * getTimePeriod and getControlledTimePeriod only compute boundary pairs, which callers clip and
 * then pass to it. All formatting uses the default time zone.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.util.CalendarUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.hbase.util.Pair;

/**
 * 时间段范围
 */
public class TimeScope {

    private String lowerDay;//除去跨天结束日期的开始日期
    private String startTime;//当天的开始时间
    private String endTime;//当天的结束时间
    private String upperDay;//结束日期（跨天则与开始日期不同）

    /**
     * Raw start and end in milliseconds, exactly as passed to getTimeScope, kept alongside the
     * formatted strings.
     */
    private Pair<Long, Long> scope;

    public TimeScope() {

    }

    public String getLowerDay() {
        return lowerDay;
    }

    public void setLowerDay(String lowerDay) {
        this.lowerDay = lowerDay;
    }

    public String getUpperDay() {
        return upperDay;
    }

    public void setUpperDay(String upperDay) {
        this.upperDay = upperDay;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Pair<Long, Long> getScope() {
        return scope;
    }

    public void setScope(Pair<Long, Long> scope) {
        this.scope = scope;
    }

    public String getCurrentStartTime() {
        return startTime;
    }

    public String getCurrentEndTime() {
        // An end time of 000000 is reported as 999999, so as a string it compares above every
        // HHmmss value.
        if ("000000".equals(endTime)) {
            return "999999";
        }else{
            return endTime;
        }
    }

    public String getRowDay() {
        // Turns yyyy-MM-dd into yyyyMMdd; throws if lowerDay was never set.
        return lowerDay.replace("-", "");
    }

    public String toDayScopeString(){
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(lowerDay);
        sb.append(",");
        sb.append(upperDay);
        sb.append("]");
        return sb.toString();
    }

    /**
     * 返回时间段
     * @param startTime     时间段开始时间戳
     * @param endTime    时间段结束时间戳
     * @param index        返回第index个时间段
     * @param period
     */
    public static Pair<Long, Long> getTimePeriod(long startTime, long endTime, int index, long period){
        // Aligns startTime down to a multiple of period, then steps index periods. Example:
        // startTime 250, period 100, index 1: 250/100 is 2, so the pair is (300, 400). endTime
        // does not enter the result.
        return new Pair<>((startTime/period+index)*period, (startTime/period+(index+1))*period);
    }

    /**
     * 从控制点开始的时间段
     * @param controlPoint  控制点
     * @param startTime     时间段开始时间戳
     * @param endTime    时间段结束时间戳
     * @param index        返回第index个时间段
     * @param period
     */
    public static Pair<Long, Long> getControlledTimePeriod(long controlPoint, long startTime, long endTime, int index, long period){
        // Same stepping as getTimePeriod, but offset from the collection start that CalendarUtil
        // derives from controlPoint and startTime.
        long collectionStarttime = CalendarUtil.getCollectionStart(controlPoint, period, startTime);
        return new Pair<>(collectionStarttime+index*period, collectionStarttime+(index+1)*period);
    }

    /**
     * @param time
     * @return HHmmss格式时间
     */
    public static String getFormatTimePeriod(long time){
        // A fresh formatter on each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sf = new SimpleDateFormat("HHmmss");
        Date datetime = new Date(time);
        return sf.format(datetime);
    }
    /**
     * @param start
     * @param end
     * @return 格式化时间段
     */
    public static TimeScope getTimeScope(long start, long end){
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HHmmss");
        Date datetime = new Date(start);
        //[开始日期，开始时间）TimeRange格式
        String[] ss = sf.format(datetime).split(" ");
        String lowerDay = ss[0];
        String startTime = ss[1];
        //[结束日期，结束时间）TimeRange格式
        datetime.setTime(end);
        ss = sf.format(datetime).split(" ");
        String upperDay = ss[0];
        String endTime = ss[1];
        // Start and end in the same second would format identically. The end is then pushed one
        // unit forward, e.g. 093015 to 093016, so the range is not empty.
        if(lowerDay.equals(upperDay) && startTime.equals(endTime)){
            String endTimeStr = String.format("%06d", Integer.parseInt(endTime) + 1);
            if(endTimeStr.length()==6){
                endTime = endTimeStr;
            }
        }
        TimeScope timeScope = new TimeScope();
        timeScope.setLowerDay(lowerDay);
        timeScope.setUpperDay(upperDay);
        timeScope.setStartTime(startTime);
        timeScope.setEndTime(endTime);
        timeScope.setScope(new Pair<>(start,end));
        return timeScope;
    }
}
