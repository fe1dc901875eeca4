/*
 * Runs a query call asynchronously and checks a request's time window. executeQuery may record the
 * requested item range on the handle, then hands a QueryTask to QueryExecutor. The task runs
 * CommandConsumer on the handle and turns any exception into an error reply through the handle's
 * reply sender. validateRequest is a static check that rejects start times outside the retention
 * window or before a given begin date, and cuts the end time back to a day boundary.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.common.util.CalendarUtil;
import com.obnera.bdp.query.call.CallParam;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.model.ItemRange;
import com.obnera.bdp.query.search.SearchCondition;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class QueryWorker {
	
	private static final Logger log = Logger.getLogger(QueryWorker.class);
	
	private QueryWorker() {
	}
	
	/**
	 * Each call builds a new instance; the worker keeps no state between calls.
	 */
	public static QueryWorker getWorker() {
		return new QueryWorker();
	}
	
	public void executeQuery(Handle handle) throws Exception {
		CallParam param = handle.getCall().getParam();
		// A negative start leaves the handle's item range unchanged here.
		if (QueryConstant.cacheQuery && param.getStart() >= 0) {
			handle.setItemRange(new ItemRange(param.getStart(), param.getLimit(), param.getLimit()));
		}
		QueryExecutor.execute(new QueryTask(handle));
	}
	
	public static void validateRequest(SearchCondition searchCondition, 
			int savedDays, String beginDate) throws Exception {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, Integer.parseInt("-" + String.valueOf(savedDays)));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String day = sdf.format(searchCondition.getStarttime());
		// Dates compare as yyyy-MM-dd strings, which sort like dates; with savedDays 7, a start on
		// the day seven days back or earlier is rejected.
		if (day.compareTo(sdf.format(c.getTime())) <= 0) {
			throw new HandleException("请查询最近" + savedDays + "天数据");
		}
		if (beginDate != null && day.compareTo(beginDate) < 0) {
			throw new HandleException("请查询" + beginDate + "后数据");
		}
		// One day (86400000 ms) after CalendarUtil.getDayStart of now. A start at or past it, or
		// not before the end time, fails; a later end time is cut back to it.
		long endDaytime = CalendarUtil.getDayStart(System.currentTimeMillis()) + 86400000;
		if (searchCondition.getStarttime().getTime() >= endDaytime || 
				searchCondition.getStarttime().getTime() >=
				searchCondition.getEndtime().getTime()) {
			throw new HandleException("查询开始时间错误");
		}
		else if (searchCondition.getEndtime().getTime() > endDaytime) {
			searchCondition.setEndtime(new Date(endDaytime));
		}
	}

	static class QueryTask implements Runnable {
		
		private Handle handle;
		
		QueryTask(Handle handle) {
			this.handle = handle;
		}
		
		@Override
		public void run() {
			try {
				CommandConsumer.execute(handle);
			}
			catch (Exception e) {
				log.warn("异常:" + e.getClass().getName());
				handle.getReplySender().replyError(handle.getCall().getCommand(), handle.getCall(), 
						e);
			}
		}
	}
}
