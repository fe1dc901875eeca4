/*
 * Turns a record's time string into epoch milliseconds, with one subclass per form: a number taken
 * as is, microseconds, separated date-time fields, or a SimpleDateFormat pattern from the table
 * config. getInstance chooses between the first and third forms by table name.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.config.TableConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 时间造型
 */
public abstract class TimeColumn{
	protected TableConfig tableConfig;
	
	public TimeColumn(TableConfig tableConfig){
		this.tableConfig = tableConfig;
	}
	
	public abstract long getTimestamp(String timeStr) throws Exception;
	
	public static TimeColumn getInstance(CtlMsg ctlMsg){
		// Tables whose name starts with MLTE_ get the numeric parser and all others get the
		// segmented one, both built with a null config that neither reads.
		if (!ctlMsg.tableName.startsWith("MLTE_")){
			return new SegmentTimeColumn(null);
		}else{
			return new LongTimeColumn(null);
		}
	}
	
	public static class LongTimeColumn extends TimeColumn{
		public LongTimeColumn(TableConfig tableConfig){
			super(tableConfig);
		}
		
		@Override
		public long getTimestamp(String timeStr) throws Exception {
			return Long.parseLong(timeStr);
		}
		
	}
	
	public static class SegmentTimeColumn extends TimeColumn{
		private Calendar calendar = Calendar.getInstance();
		public SegmentTimeColumn(TableConfig tableConfig){
			super(tableConfig);
		}
		
		@Override
		public long getTimestamp(String timeStr) throws Exception{
			// Splits on every non-digit, so "2016-05-05 12:30:45" gives year, month, day, hour,
			// minute and second in the default time zone. Month is turned 0-based for Calendar,
			// extra parts are ignored, and fewer than six parts throws.
			String[] dateTimeArr = timeStr.split("\\D");
	    	if (dateTimeArr.length < 6){
	    		throw new RuntimeException("时间错误"+timeStr);
	    	}
	    	calendar.set(Calendar.YEAR, Integer.parseInt(dateTimeArr[0]));
	    	calendar.set(Calendar.MONTH,Integer.parseInt(dateTimeArr[1])-1);
			calendar.set(Calendar.DATE, Integer.parseInt(dateTimeArr[2]));
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTimeArr[3]));
			calendar.set(Calendar.MINUTE, Integer.parseInt(dateTimeArr[4]));
			calendar.set(Calendar.SECOND, Integer.parseInt(dateTimeArr[5]));
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTimeInMillis();
		}
	}
	
	public static class MicrosecondColumn extends TimeColumn{
		
		public MicrosecondColumn(TableConfig tableConfig){
			super(tableConfig);
		}

		@Override
		public long getTimestamp(String timeStr) throws Exception {
			// Integer division drops the remainder, so 1500999 becomes 1500.
			return Long.parseLong(timeStr)/1000;
		}
	}
	
	public static class FormatTimeColumn extends TimeColumn{
		private SimpleDateFormat df;
		
		public FormatTimeColumn(TableConfig tableConfig){
			super(tableConfig);
			// Unlike the other subclasses, this one needs a non-null config.
			this.df = new SimpleDateFormat(tableConfig.getTimeFormat());
		}

		@Override
		public long getTimestamp(String timeStr) throws Exception {
			return df.parse(timeStr).getTime();
		}
	}
}
