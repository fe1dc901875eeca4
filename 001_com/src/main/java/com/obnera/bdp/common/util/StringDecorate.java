/*
 * Pads integers with leading zeros to a minimum width.
 */
package com.obnera.bdp.common.util;

/**
 * 字符串修饰
 */
public class StringDecorate {

	/**
	 * 左补0到width位，如(7, 2)得"07"；超过width位的不截断
	 */
	public static String fillZero(int value, int width) {
		StringBuilder sb = new StringBuilder(String.valueOf(value));
		// Each pass prepends one zero, e.g. (5, 3) gives "005".
		while (sb.length() < width) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}
}
