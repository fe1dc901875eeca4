/*
 * Supplies per-task-attempt settings and output files to the reform writing framework, reading
 * them from the job Configuration under the keys defined in ReformOutputFormat. The constructor
 * resolves the job output path into a FileOutputCommitter and picks a compression codec once, and
 * getOutputStream later uses both to create each member's file. Both separators are looked up from
 * a hex key first, then a plain-text key, then a default. Each file is named after the member's
 * file name, the task type letter and a zero-padded task number, and is placed in the committer's
 * work path unless a redirect path is configured.
 */
package com.obnera.bdp.common.outputformat.text;

import com.obnera.bdp.common.outputformat.reform.LastTimeInspectPolicy;
import com.obnera.bdp.common.outputformat.reform.OutputsInspectPolicy;
import com.obnera.bdp.common.outputformat.reform.ReformContext;
import com.obnera.bdp.common.outputformat.reform.ReformMember;
import com.obnera.bdp.common.outputformat.reform.ReformOutputStream;
import com.obnera.bdp.common.outputformat.reform.SimpleContextConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskID;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

/**
 * 
 * 作用于Attempt级
 *
 */
public class AttemptReformContext extends ReformContext {

	//默认utf8查看一些输出文本
	public static final String utf8 = "UTF-8";
	
	/**
	 * Pads task numbers to at least five digits without grouping, so task 7 formats as 00007 and
	 * task 12345 as 12345.
	 */
	private static final NumberFormat PARTITION_NUMBER_FORMAT = NumberFormat.getInstance();
	static {
		PARTITION_NUMBER_FORMAT.setMinimumIntegerDigits(5);
		PARTITION_NUMBER_FORMAT.setGroupingUsed(false);
	}
	
	private TaskAttemptContext context;
	private Configuration conf;
	private FileOutputCommitter committer;

	private String extension = "";
	private boolean isCompressed;
	private CompressionCodec codec;
	
	
	/**
	 * maxCapacity goes to SimpleContextConfig. A failure to build the committer is rethrown
	 * unchecked because the constructor declares no IOException. Without compression, extension
	 * stays empty and file names get no suffix.
	 */
	public AttemptReformContext(int maxCapacity, TaskAttemptContext context) {
		super(new SimpleContextConfig(maxCapacity));
		this.context = context;
		conf = context.getConfiguration();
		
		Path output = ReformOutputFormat.getOutputPath(context);
		try {
			committer = new FileOutputCommitter(output, context);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		codec = getOutputCompressor();
		if (codec != null) {
			isCompressed = true;
			extension = codec.getDefaultExtension();
		}
	}

	public TaskAttemptContext getContext() {
		return context;
	}

	public Configuration getConf() {
		return conf;
	}
	
	/**
	 * The hex key wins over the plain key; for example a hex value "09" decodes to the single byte
	 * 9. Otherwise the plain separator is UTF-8 encoded and defaults to a tab.
	 */
	@Override
	public byte[] getFieldSeparator() {
		String kvSeparator = (conf.get(ReformOutputFormat.SEPERATOR_HEX));
		if (kvSeparator != null) {
			return ReformOutputFormat.hexStringToBytes(kvSeparator);
		}
		kvSeparator = conf.get(ReformOutputFormat.SEPERATOR,"\t");
		try {
			return kvSeparator.getBytes(utf8);
		} catch (UnsupportedEncodingException uee) {
			throw new IllegalArgumentException("can't find " + utf8 + " encoding");
		}
	}

	/**
	 * Uses the same lookup order as getFieldSeparator, defaulting to a newline.
	 */
	@Override
	public byte[] getLineSeparator() {
		String lineSeparator = (conf.get(ReformOutputFormat.LINE_SEPERATOR_HEX));
		if (lineSeparator != null) {
			return ReformOutputFormat.hexStringToBytes(lineSeparator);
		}
		lineSeparator = conf.get(ReformOutputFormat.LINE_SEPERATOR,"\n");
		try {
			return lineSeparator.getBytes(utf8);
		} catch (UnsupportedEncodingException uee) {
			throw new IllegalArgumentException("can't find " + utf8 + " encoding");
		}		
	}
	
	/**
	 * Returns null when output compression is off, and the constructor then leaves the
	 * isCompressed field false; the local flag here shadows that field. Otherwise the configured
	 * codec class, falling back to GzipCodec, is built through ReflectionUtils so it receives
	 * conf.
	 */
	private CompressionCodec getOutputCompressor() {
		boolean isCompressed = ReformOutputFormat.getCompressOutput(context);
		if (isCompressed) {
			Class<? extends CompressionCodec> codecClass = ReformOutputFormat.getOutputCompressorClass(context,GzipCodec.class);
			CompressionCodec codec =ReflectionUtils.newInstance(codecClass, conf);
			return codec;
		}
		return null;
	}

	@Override
	public long getLimit() {
		// Per-file size limit from LIMIT, defaulting to 200 * 1024 * 1024 = 209715200 bytes.
		return conf.getLong(ReformOutputFormat.LIMIT, 200 * 1024 * 1024);
	}
	@Override
	public int getDigits() {
		return conf.getInt(ReformOutputFormat.DIGITS, 5);
	}

	/**
	 * Fixed at zero regardless of configuration, as is getInterval below.
	 */
	@Override
	public long getExpire() {
		return 0;
	}

	@Override
	public long getInterval() {
		return 0;
	}

	/**
	 * Returns a new LastTimeInspectPolicy on each call.
	 */
	@Override
	public OutputsInspectPolicy getOutputsInspectPolicy() {
		return new LastTimeInspectPolicy();
	}

	/**
	 * Builds outputName-typeLetter-partition+extension; for example member file "part" in map task
	 * 3 with gzip gives part-m-00003.gz.
	 */
	private Path getSplitWorkFile(String outputName, String extension)
			throws IOException {
		TaskID taskId = context.getTaskAttemptID().getTaskID();
		int partition = taskId.getId();
		StringBuilder result = new StringBuilder();
		result.append(outputName);
		result.append('-');
		result.append(TaskID.getRepresentingCharacter(taskId.getTaskType()));
		result.append('-');
		result.append(PARTITION_NUMBER_FORMAT.format(partition));
		result.append(extension);
		// When REDIRECT_OUTPUT_PATH is set, it replaces the committer's work path as the parent
		// directory.
		String redirectOutputPath = conf.get(ReformOutputFormat.REDIRECT_OUTPUT_PATH);
		return new Path((redirectOutputPath != null ? new Path(redirectOutputPath) : committer.getWorkPath()), result.toString());
	}
	
	/**
	 * Synchronized, so concurrent members obtain streams one at a time. Files are created with
	 * overwrite set to true, so an existing file with the same name is replaced. With compression,
	 * the codec stream wraps the raw file stream.
	 */
	@Override
	public synchronized ReformOutputStream getOutputStream(ReformMember reformMember) throws IOException {
		ReformOutputStream out = null;
		Path file = getSplitWorkFile(reformMember.getFile(), extension);
		FileSystem fs = file.getFileSystem(conf);
		if (isCompressed) {
			FSDataOutputStream fileOut = fs.create(file, true);
			out = new AttemptOutputStream(codec.createOutputStream(fileOut));
		} else {
			out = new AttemptOutputStream(fs.create(file, true));
		}
		return out;
	}
}
