/*
 * Line key whose table name is taken from the file path once per split.
 */
package com.obnera.bdp.common.inputformat.text;

import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class XdrLineKey extends LineRecordKey{
	private String tableName;
	
	public String getTableName() {
		return tableName;
	}

	@Override
	public void set(FileSplit fileSplit, TaskAttemptContext context) {
		String[] dirSegments = fileSplit.getPath().toString().split("/");
		// Takes the fourth path segment from the end and lowercases it: for
		// /in/User_Tab/p1/p2/f.txt the segments end User_Tab, p1, p2, f.txt, giving user_tab; a
		// path with fewer segments throws.
		tableName = dirSegments[dirSegments.length - 4].toLowerCase();
	}
	
}
