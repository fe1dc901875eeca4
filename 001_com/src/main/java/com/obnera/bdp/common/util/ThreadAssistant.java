/*
 * Sleeps for a given time, swallowing interruption.
 */
package com.obnera.bdp.common.util;

import java.util.concurrent.TimeUnit;

/**
 * 线程辅助
 */
public class ThreadAssistant {

	/**
	 * 休眠，被中断时提前返回。中断不再传出：调用者在循环里反复休眠，保留中断标志会让之后的休眠立即返回而空转
	 */
	public static void sleep(long duration, TimeUnit unit) {
		try {
			// TimeUnit.sleep does not sleep at all when duration is zero or negative.
			unit.sleep(duration);
		} catch (InterruptedException e) {
			// 提前返回
		}
	}
}
