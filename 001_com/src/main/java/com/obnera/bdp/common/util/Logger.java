/*
 * Thin wrapper over a Commons Logging Log that exposes only info-level messages.
 */
package com.obnera.bdp.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日志记录器
 */
public class Logger {

	private final Log log;

	private Logger(Log log) {
		this.log = log;
	}

	public static Logger getLogger(Class<?> clazz) {
		// Builds a new wrapper on each call, around the Log that LogFactory gives for the class.
		return new Logger(LogFactory.getLog(clazz));
	}

	public void info(Object message) {
		log.info(message);
	}
}
