/*
 * Warn-logs exceptions or messages, but at most about once per 30 seconds per class name; both
 * print methods share one timestamp map keyed by that name.
 */
package com.obnera.bdp.common.logger;

import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntervalLogPrinter extends LogPrinter{
	private static final Log log = LogFactory.getLog(IntervalLogPrinter.class);
	
	private ConcurrentSkipListMap<String, Long> lastPrints = new ConcurrentSkipListMap<String, Long>();
	private long intervalPrint = 30000L;
	
	protected IntervalLogPrinter() {
	}

	public void print(Exception e) {
		String clazzName = e.getClass().getName();
		long now = System.currentTimeMillis();
		
		// putIfAbsent records the first sighting and logs it; after that a call logs only if more
		// than 30000 ms have passed since the last logged one, so with calls at 0, 20000 and 31000
		// ms the first and third are logged.
		Long lastPrint = lastPrints.putIfAbsent(clazzName, now);
		if(lastPrint == null){
			log.warn(e.getMessage(), e);
		}else if(now - lastPrint > intervalPrint){
			log.warn(e.getMessage(), e);
			lastPrints.put(clazzName, now);
		}
	}

	public void print(Class<?> clazz, String msg) {
		String clazzName = clazz.getName();
		long now = System.currentTimeMillis();
		Long lastPrint = lastPrints.putIfAbsent(clazzName, now);
		if(lastPrint == null){
			log.warn(msg);
		}else if(now - lastPrint > intervalPrint){
			log.warn(msg);
			lastPrints.put(clazzName, now);
		}
	}
	
	
}
