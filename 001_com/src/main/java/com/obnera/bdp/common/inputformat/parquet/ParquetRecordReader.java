package com.obnera.bdp.common.inputformat.parquet;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.example.GroupReadSupport;

/**
 * Reads one Parquet file of a combined split through the Parquet library's record reader. The
 * value is one ParquetResult refilled for every row.
 */
public class ParquetRecordReader extends RecordReader<NullWritable, ParquetResult> {

	private FileSplit fileSplit;
	private org.apache.parquet.hadoop.ParquetRecordReader<Group> recordReader;
	private ParquetResult value;

	/**
	 * CombineFileRecordReader builds the reader by reflection with exactly this signature; index
	 * picks one file out of the combined split.
	 */
	public ParquetRecordReader(CombineFileSplit combineFileSplit, TaskAttemptContext context, Integer index) throws IOException {
		fileSplit = new FileSplit(combineFileSplit.getPath(index), combineFileSplit.getOffset(index),
				combineFileSplit.getLength(index), combineFileSplit.getLocations());
		value = new ParquetResult(getTableName(fileSplit.getPath()));
	}

	/**
	 * Table folder of a file laid out as <table>/day=<day>/minute=<period>/<file>: the first parent
	 * that is not a partition folder.
	 */
	private static String getTableName(Path file) {
		Path dir = file.getParent();
		while (dir.getParent() != null && dir.getName().contains("=")) {
			dir = dir.getParent();
		}
		return dir.getName();
	}

	@Override
	public void initialize(InputSplit inputsplit, TaskAttemptContext context) throws IOException, InterruptedException {
		recordReader = new org.apache.parquet.hadoop.ParquetRecordReader<Group>(new GroupReadSupport());
		recordReader.initialize(fileSplit, context);
	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		if (!recordReader.nextKeyValue()) {
			return false;
		}
		value.setGroup(recordReader.getCurrentValue());
		return true;
	}

	@Override
	public NullWritable getCurrentKey() throws IOException, InterruptedException {
		return NullWritable.get();
	}

	@Override
	public ParquetResult getCurrentValue() throws IOException, InterruptedException {
		return value;
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		return recordReader.getProgress();
	}

	@Override
	public void close() throws IOException {
		if (recordReader != null) {
			recordReader.close();
		}
	}
}
