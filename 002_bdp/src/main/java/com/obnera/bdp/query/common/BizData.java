/*
 * Keeps a fixed set of column keys that count as device identifiers, and answers exact-match
 * lookups against it; the same static block also fills a public set of filter columns.
 */
package com.obnera.bdp.query.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BizData {
	private static Set<String> deviceKeySet = new HashSet<String>();
	@Deprecated
	public static Set<String> filterColumnSet = new HashSet<String>();

	static {
		deviceKeySet.addAll(Arrays.asList("ENB_IP_ADD", "MME_IP_ADD", "SGW_OLD_MME_ADDRESS", "HSS_ADDRESS", "MSC_SERVER_IP_ADD", "PGW_IP_ADD", "SGSN_C_IP",
				"ENB_SGSN_IP_ADD", "SGW_GGSN_IP_ADD", "CELL_ID", "TAC"));

		filterColumnSet.addAll(Arrays.asList("TACID", "CALLID", "TDRID"));
	}

	/**
	 * The match is exact and case-sensitive, so "cell_id" is not a device key.
	 */
	public static boolean isDeviceKey(String key) {
		return deviceKeySet.contains(key);
	}
}
