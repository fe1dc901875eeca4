/*
 * Single-step search contract: it takes a count and returns the query's progress.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.query.model.ResultProgress;

public interface ISearchProcessor {

	public ResultProgress process(int count) throws Exception;
}
