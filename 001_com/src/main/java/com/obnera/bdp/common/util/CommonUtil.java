/*
 * Reads the current process id.
 */
package com.obnera.bdp.common.util;

import java.lang.management.ManagementFactory;

/**
 * 通用工具
 */
public class CommonUtil {

	/**
	 * 当前进程号，取自运行时名称"pid@host"
	 */
	public static int getPID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// Takes the part before '@', e.g. "4242@node1" gives 4242.
		return Integer.parseInt(name.substring(0, name.indexOf('@')));
	}
}
