/*
 * Packs Parquet files into combined splits and reads each file of a split with its own
 * ParquetRecordReader. CombineFileRecordReader creates these readers by file index and runs them
 * in turn; keys are NullWritable and values ParquetResult.
 */
package com.obnera.bdp.common.inputformat.parquet;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

public class CombineParquetInputFormat extends CombineFileInputFormat<NullWritable, ParquetResult> {
	
	/**
	 * Configuration key names.
	 */
	public final static String PARQUET_READ_FIELDS = "parquet.read.fields";
	public final static String PARQUET_READ_SCHEMA = "parquet.read.schema";


	/**
	 * Files are never cut, so each file is read whole by one reader.
	 */
	@Override
	protected boolean isSplitable(JobContext context, Path file) {
		return false;
	}

	
	@Override
	public RecordReader<NullWritable, ParquetResult> createRecordReader(
			InputSplit split, TaskAttemptContext context) throws IOException {
		return new CombineFileRecordReader((CombineFileSplit)split, context, ParquetRecordReader.class);
	}

	
}
