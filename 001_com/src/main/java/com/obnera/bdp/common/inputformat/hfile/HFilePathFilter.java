/*
 * Accepts every path except those whose last name component starts with a dot.
 */
package com.obnera.bdp.common.inputformat.hfile;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class HFilePathFilter implements PathFilter {
	@Override
	public boolean accept(Path path) {
		if (path.getName().startsWith(".")) {
			return false;
		} else {
			return true;
		}
	}
}
