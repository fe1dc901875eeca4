package com.obnera.bdp.query.handle.cache;

import com.obnera.bdp.query.handle.QuerySession;

/**
 * Cache key of a session: hash and equality use only its queryid, as the session itself does.
 */
public class CacheKey {

	private String queryid;

	public CacheKey(QuerySession session) {
		this.queryid = session.getQueryid();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((queryid == null) ? 0 : queryid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CacheKey other = (CacheKey) obj;
		if (queryid == null) {
			if (other.queryid != null)
				return false;
		} else if (!queryid.equals(other.queryid))
			return false;
		return true;
	}
}
