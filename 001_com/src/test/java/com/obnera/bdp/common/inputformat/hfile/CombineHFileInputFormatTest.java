/*
 * Writes two HFiles into one family folder of an HBase-style directory tree under target. It then
 * reads them back split by split through CombineHFileInputFormat and collects each row key's
 * column map into a sorted map for a single string comparison.
 */
package com.obnera.bdp.common.inputformat.hfile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.Test;

/**
 * Two HFiles of a table's family folder, written by HBase's HFile writer, read back through
 * CombineHFileInputFormat: one HFileResult per row with the columns named in htable.column.enum.
 */
public class CombineHFileInputFormatTest {

	@Test
	public void rowsOfTableHFiles() throws Exception {
		Configuration conf = new Configuration();
		conf.set("fs.defaultFS", "file:///");
		// Only columns a and b are asked for, so column c of r3 must not appear in the result.
		conf.set(HFileConstant.HTABLE_COLUMN_ENUM, "a,b");
		// The folder mirrors HBase's data/namespace/table/region/family layout.
		File family = new File("target/hfile-test/hbase/data/default/t1/region1/f0");
		// Cleared first so that files left from an earlier run are not read as input.
		FileUtil.fullyDelete(new File("target/hfile-test"));
		FileSystem fs = FileSystem.getLocal(conf);
		// Cells come in triples of row, qualifier and value, and must be in ascending key order
		// for the HFile writer. For example, r1/a, then r1/b, then r2/a.
		write(conf, fs, new Path(family.getAbsolutePath(), "hfile1"), "r1", "a", "1", "r1", "b", "2", "r2", "a", "3");
		write(conf, fs, new Path(family.getAbsolutePath(), "hfile2"), "r3", "b", "4", "r3", "c", "5");

		Job job = Job.getInstance(conf);
		FileInputFormat.addInputPath(job, new Path(family.getAbsolutePath()));
		CombineHFileInputFormat format = new CombineHFileInputFormat();
		TaskAttemptContext context = new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID());
		// A TreeMap sorts the rows, so the result does not depend on how the files are split.
		TreeMap<String, Object> rows = new TreeMap<>();
		for (InputSplit split : format.getSplits(job)) {
			RecordReader<ImmutableBytesWritable, HFileResult> reader = format.createRecordReader(split, context);
			reader.initialize(split, context);
			while (reader.nextKeyValue()) {
				// The column map is copied into a TreeMap so that its string form lists columns in
				// sorted order.
				rows.put(Bytes.toString(reader.getCurrentKey().copyBytes()), new TreeMap<>(reader.getCurrentValue().getColumnMap()));
			}
			reader.close();
		}
		assertEquals("{r1={a=1, b=2}, r2={a=3}, r3={b=4}}", rows.toString());
	}

	private static void write(Configuration conf, FileSystem fs, Path path, String... cells) throws Exception {
		HFile.Writer writer = HFile.getWriterFactory(conf, new CacheConfig(conf)).withPath(fs, path)
				.withFileContext(new HFileContextBuilder().build()).withComparator(KeyValue.COMPARATOR).create();
		for (int i = 0; i < cells.length; i += 3) {
			// Every cell goes to family f0 with timestamp 1.
			writer.append(new KeyValue(Bytes.toBytes(cells[i]), Bytes.toBytes("f0"), Bytes.toBytes(cells[i + 1]), 1L, Bytes.toBytes(cells[i + 2])));
		}
		writer.close();
	}
}
