/*
 * Sets the remote endpoint and a query timeout of 30*60*1000 ms, which is 30 minutes.
 */
package com.obnera.bdp.query.transport;

public class TransportConstant {
	public static final String REMOTE_CONNECTION_ADDRESS = "203.0.113.11";
	public static final int REMOTE_CONNECTION_PORT = 9791;
	public static final long QUERY_TIMEOUT = 30 * 60 * 1000L;
}
