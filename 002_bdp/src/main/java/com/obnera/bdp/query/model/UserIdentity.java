package com.obnera.bdp.query.model;

/**
 * 用户标识<br>
 * An IMSI and a phone number (MSISDN), either may be null; sourceMsisdn tells which one the
 * request gave.
 */
public class UserIdentity {
	private String imsi;
	private String msisdn;
	private boolean sourceMsisdn;

	public UserIdentity(String imsi, String msisdn) {
		this.imsi = imsi;
		this.msisdn = msisdn;
	}

	public String getImsi() {
		return imsi;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public boolean isSourceMsisdn() {
		return sourceMsisdn;
	}

	public UserIdentity setSourceMsisdn(boolean sourceMsisdn) {
		this.sourceMsisdn = sourceMsisdn;
		return this;
	}
}
