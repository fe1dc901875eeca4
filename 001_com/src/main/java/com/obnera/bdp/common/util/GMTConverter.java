/*
 * Reformats timestamps between a compact local pattern and an ISO-style UTC string. The two
 * SimpleDateFormat fields are instance state used by every call. curDf works in the JVM default
 * time zone and gmtDf in GMT, so parsing with one and formatting with the other shifts the clock
 * time by the zone offset.
 */
package com.obnera.bdp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 转换时区
 *
 */
public class GMTConverter {
	private SimpleDateFormat curDf = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * The 'Z' is a quoted literal, so it is written and expected as text and never read as a zone;
	 * gmtDf's GMT setting alone fixes the zone.
	 */
	private SimpleDateFormat gmtDf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	public GMTConverter() {
		gmtDf.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	public GMTConverter(String pattern) {
		gmtDf.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Replaces only the local pattern; the local zone still comes from the JVM default.
		curDf.applyPattern(pattern);
	}
	
	/**
	 * 修改字符串的格式和时区(北京->UTC)
	 * @param time
	 * @return String
	 * @throws ParseException 
	 */
	public String getGMT(String time) throws ParseException {
		// With a JVM zone of UTC+8, "20150306000005" becomes "2015-03-05T16:00:05Z".
		Date d = curDf.parse(time);
		return gmtDf.format(d);
	}
	
	/**
	 * 将毫秒时间格式化为UTC时间字符串
	 * @param time
	 * @return String
	 */
	public String getGMT(long time) {
		return gmtDf.format(new Date(time));
	}
	
	/**
	 * 修改字符串的格式和时区(UTC->北京)
	 * @param time
	 * @return String
	 * @throws ParseException 
	 */
	public String getPRC(String time) throws ParseException {
		Date d = gmtDf.parse(time);
		return curDf.format(d);
	}
	
	/**
	 * 测试类
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		GMTConverter conv = new GMTConverter();
		System.out.println(conv.getGMT("20150306000005"));
		System.out.println(conv.getPRC("2015-03-05T16:00:05Z"));
	}
}
