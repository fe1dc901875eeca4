package com.obnera.bdp.common.model.mr;

import com.obnera.bdp.common.control.TimeScope;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Base for jobs that build a Hadoop Job for a time scope and an output path.
 */
public abstract class MyBaseJob extends Configured implements Tool {

	protected TimeScope timeScope;
	protected Path outPath;
	protected Job job;
	protected FileSystem fs;

	public MyBaseJob(TimeScope timeScope, Path outPath) {
		this.timeScope = timeScope;
		this.outPath = outPath;
	}
	
	public Job run() throws Exception{
		ToolRunner.run(this, new String[]{});
		// ToolRunner applies generic options to this object's configuration and calls the
		// subclass's run(String[]) with no arguments; the job field is returned as that method
		// left it, or null if it was never set.
		return job;
	}

	public abstract Job createJob() throws Exception;
}
