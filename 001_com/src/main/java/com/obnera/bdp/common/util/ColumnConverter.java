/*
 * Converts IPv4 addresses between dotted decimal, 8-digit hex and numeric forms. The long form
 * goes through the hex parser, and toLongIp4 builds hex per octet, so both paths meet in the same
 * 8-hex-digit layout.
 */
package com.obnera.bdp.common.util;

import org.apache.commons.lang.StringUtils;

/**
 * 字段转换策略
 *
 */
public class ColumnConverter {

	/**
	 * 十六进制IP转为十进制IP
	 * @param hexIp
	 * @return String
	 */
	public static String getIp(String hexIp) {
		StringBuilder ipSb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			ipSb.append(Integer.parseInt(hexIp.substring(i * 2, (i + 1) * 2), 16));
			if (i < 3) {
				ipSb.append(".");
			}
		}
		return ipSb.toString();
	}

	/**
	 * 长整型IP转为点分IP
	 * @param ip
	 * @return String
	 */
	public static String getIp(long ip) {
		return getIp(StringUtils.leftPad(Long.toHexString(ip), 8, "0"));
	}
	
	/**
	 * IP转为十进制长整型
	 * @param ip
	 * @return String
	 */
	public static String toLongIp4(String ip) {
		String[] ss = ip.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (String s : ss) {
			String hexStr = Integer.toHexString(Integer.parseInt(s));
			if (hexStr.length() < 2) {
				sb.append("0");
			}
			sb.append(hexStr);
		}
		long intIp = Long.parseLong(sb.toString(), 16);
		return String.valueOf(intIp);
	}
	
	/**
	 * 测试类
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println(getIp(1709418911L));
		System.out.println(getIp("6441fe80"));
		System.out.println(toLongIp4("203.0.113.10"));
		System.out.println(toLongIp4("203.0.113.20"));
	}
}
