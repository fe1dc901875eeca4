package com.obnera.bdp.common.util;

import java.util.UUID;

/**
 * Random identifiers.
 */
public class RandomUtil {

	/**
	 * A random UUID as 32 hex digits without dashes.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
