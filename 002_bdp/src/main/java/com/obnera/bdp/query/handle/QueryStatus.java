/*
 * Lifecycle of a query session: OPENED at construction, CLOSED by clearSession.
 */
package com.obnera.bdp.query.handle;

public enum QueryStatus {
	
	OPENED, CLOSED
}
