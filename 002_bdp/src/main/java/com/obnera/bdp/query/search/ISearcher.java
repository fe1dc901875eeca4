/*
 * Contract for a search run: perform and terminate both take the session and parallelism, and the
 * condition wrapper is exposed.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.query.handle.QuerySession;

public interface ISearcher<T> {
	T perform(QuerySession session, int parallel) throws Exception;
	void 			terminate(QuerySession session, int parallel) throws Exception;
	SearchConditionWrapper getConditionWrapper();
}
