/*
 * Logs an unrecoverable error at fatal level, then ends the JVM with the given status.
 */
package com.obnera.bdp.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 遇到无法恢复的错误时退出程序
 */
public class Shutdown {
	private static final Log log = LogFactory.getLog(Shutdown.class);

	public static void systemExit(int status, Exception e) {
		log.fatal(e.getMessage(), e);
		// Does not return, so callers need no code after this call.
		System.exit(status);
	}
}
