/*
 * Builds random alphanumeric codes.
 */
package com.obnera.bdp.common.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 随机码生成
 */
public class GenerateUtil {

	/**
	 * 62 symbols: 10 digits, then 26 upper-case and 26 lower-case letters, each picked uniformly.
	 */
	private static final char[] CODE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

	/**
	 * n个ASCII字符(数字和字母)组成的随机码，一个字符占一个字节
	 */
	public static String buildRandomCode(int n) {
		// A per-thread generator, so concurrent callers share no generator state.
		ThreadLocalRandom random = ThreadLocalRandom.current();
		char[] code = new char[n];
		for (int i = 0; i < n; i++) {
			code[i] = CODE_CHARS[random.nextInt(CODE_CHARS.length)];
		}
		return new String(code);
	}
}
