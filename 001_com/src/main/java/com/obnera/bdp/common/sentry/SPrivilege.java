package com.obnera.bdp.common.sentry;

/**
 * One privilege line of a role: server, then either a uri or a database and table, then an
 * action. A new privilege is the whole default server (the administrators' privilege).
 */
public class SPrivilege {
	private String server = SentryPolicy.DEFAULT_SERVER;
	private String uri;
	private String database;
	private String table;
	private SentryAction action;

	public String getServer() {
		return server;
	}

	public String getUri() {
		return uri;
	}

	public String getDatabase() {
		return database;
	}

	public String getTable() {
		return table;
	}

	public SentryAction getAction() {
		return action;
	}
}
