/*
 * Finds an IPv4 address of this host by dotted prefix, scanning each interface's addresses in the
 * order the platform lists them and returning the first match as raw bytes or as text.
 */
package com.obnera.bdp.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 本机网口地址
 */
public class NetAddressUtils {

	/**
	 * 本机落在ipSegment网段(如"192.168.1")的IPv4地址
	 */
	public static byte[] getAddress(String ipSegment) throws SocketException {
		return getInetAddress(ipSegment).getAddress();
	}

	/**
	 * 本机落在ipSegment网段的IPv4地址，点分形式
	 */
	public static String getIp(String ipSegment) throws SocketException {
		return getInetAddress(ipSegment).getHostAddress();
	}

	private static InetAddress getInetAddress(String ipSegment) throws SocketException {
		Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
		while (nets.hasMoreElements()) {
			Enumeration<InetAddress> addresses = nets.nextElement().getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				if (address instanceof Inet4Address && (address.getHostAddress() + ".").startsWith(
						ipSegment.isEmpty() || ipSegment.endsWith(".") ? ipSegment : ipSegment + ".")) {
					return address;
				}
			}
		}
		// Reached when no interface holds a matching IPv4 address.
		throw new SocketException("本机没有网段" + ipSegment + "的地址");
	}
}
