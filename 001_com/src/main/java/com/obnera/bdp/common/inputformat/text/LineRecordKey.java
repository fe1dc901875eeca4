/*
 * Base for line keys: holds a line's byte offset, while subclasses fill per-file fields in set,
 * which is called once per split before any line is read.
 */
package com.obnera.bdp.common.inputformat.text;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public abstract class LineRecordKey{
	private LongWritable offset;

	public LongWritable getOffset() {
		return offset;
	}

	public void setOffset(LongWritable offset) {
		this.offset = offset;
	}
	
	public abstract void set(FileSplit fileSplit, TaskAttemptContext context);

}
