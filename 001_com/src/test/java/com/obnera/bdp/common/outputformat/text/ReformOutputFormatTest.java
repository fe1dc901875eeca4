/*
 * Runs a local map-only job that routes each input line to a ReformOutputs, keyed by the line's
 * eight-character day prefix, with ReformOutputFormat's size limit set to 30. It then reads every
 * data file in the output folder and checks which lines landed in which file. DayPartition and
 * DayValue are the smallest partition and value types the writer takes. The partition is its own
 * segment and has no tablet, and the value names its file from the day and the index passed to
 * getOutputPath.
 */
package com.obnera.bdp.common.outputformat.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.junit.Test;

import com.obnera.bdp.common.outputformat.reform.ReformMember;
import com.obnera.bdp.common.outputformat.reform.ReformOutputs;
import com.obnera.bdp.common.outputformat.reform.ReformOutputsFactory;
import com.obnera.bdp.common.outputformat.reform.ReformPartition;
import com.obnera.bdp.common.outputformat.reform.ReformSegment;
import com.obnera.bdp.common.outputformat.reform.ReformTablet;
import com.obnera.bdp.common.outputformat.reform.ReformType;
import com.obnera.bdp.common.outputformat.reform.ReformValue;

/**
 * A local map-only job writes "day|text" lines through ReformOutputs into files per day that roll
 * at the size limit, numbered per day. The partition and value below are what a program using the
 * library hands in: the day is the partition (and segment), the file is day_index.
 */
public class ReformOutputFormatTest {

	@Test
	public void filesRollAtLimitPerPartition() throws Exception {
		File dir = new File("target/reform-test");
		// The output folder is removed first, since the job needs a fresh output path and old
		// files would change the check.
		FileUtil.fullyDelete(dir);
		File in = new File(dir, "in/records.txt");
		in.getParentFile().mkdirs();
		Files.write(in.toPath(), Arrays.asList("20240101|a1", "20240101|a2", "20240101|a3",
				"20240101|a4", "20240101|a5", "20240102|b1", "20240102|b2"), StandardCharsets.UTF_8);

		Configuration conf = new Configuration();
		conf.set("fs.defaultFS", "file:///");
		conf.set("mapreduce.framework.name", "local");
		// Each line is 11 characters plus a newline, 12 bytes. Two lines make 24 and three make
		// 36, so the expected files show a file rolls once it holds 30 bytes or more. The fourth
		// line then opens index 00001.
		conf.setLong(ReformOutputFormat.LIMIT, 30);
		Job job = Job.getInstance(conf, "reform-test");
		job.setMapperClass(DayMapper.class);
		job.setNumReduceTasks(0);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(ReformOutputFormat.class);
		FileInputFormat.addInputPath(job, new Path(in.getAbsolutePath()));
		ReformOutputFormat.setOutputPath(job, new Path(new File(dir, "out").getAbsolutePath()));
		assertTrue(job.waitForCompletion(false));

		TreeMap<String, List<String>> files = new TreeMap<>();
		for (File f : new File(dir, "out").listFiles()) {
			// Skips the hidden checksum files and the _SUCCESS marker so that only data files are
			// compared.
			if (!f.getName().startsWith(".") && !f.getName().startsWith("_")) {
				files.put(f.getName(), Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			}
		}
		// Names are the day, the delimiter and a five-digit index, then the task suffix -m-00000.
		// The index restarts at 00000 for each day.
		assertEquals("{20240101_00000-m-00000=[20240101|a1, 20240101|a2, 20240101|a3], "
				+ "20240101_00001-m-00000=[20240101|a4, 20240101|a5], "
				+ "20240102_00000-m-00000=[20240102|b1, 20240102|b2]}", files.toString());
	}

	public static class DayMapper extends Mapper<LongWritable, Text, NullWritable, NullWritable> {
		private ReformOutputs<DayPartition, DayValue, String> outputs;

		@SuppressWarnings("unchecked")
		@Override
		protected void setup(Context context) {
			outputs = ReformOutputsFactory.create(ReformType.simple, new AttemptReformContext(100, context));
		}

		@Override
		protected void map(LongWritable offset, Text line, Context context) throws IOException {
			String s = line.toString();
			// The first 8 characters are the day, so every input line must be at least that long.
			outputs.write(new DayPartition(s.substring(0, 8)), new DayValue(s));
		}

		@Override
		protected void cleanup(Context context) throws IOException {
			// The outputs are closed and then removed once each mapper has finished.
			outputs.close();
			outputs.remove();
		}
	}

	static class DayPartition implements ReformPartition, ReformSegment {
		final String day;

		DayPartition(String day) {
			this.day = day;
		}

		public ReformTablet getTablet() {
			// No tablet, so partitioning rests on the segment alone.
			return null;
		}

		public ReformSegment getSegment() {
			return this;
		}

		public List<String> getColumnArr() {
			return Collections.singletonList(day);
		}

		public DayPartition clone() {
			return new DayPartition(day);
		}

		/**
		 * Equality and hash rest on the day alone, so separate DayPartition objects for the same
		 * day count as one partition.
		 */
		public int hashCode() {
			return day.hashCode();
		}

		public boolean equals(Object o) {
			return o instanceof DayPartition && ((DayPartition) o).day.equals(day);
		}

		/**
		 * Only the day is written, since it is the partition's whole state.
		 */
		public void write(DataOutput out) throws IOException {
			out.writeUTF(day);
		}

		public void readFields(DataInput in) throws IOException {
			throw new UnsupportedOperationException();
		}

		public String toString() {
			return day;
		}
	}

	static class DayValue implements ReformValue<DayPartition, String> {
		final String line;

		DayValue(String line) {
			this.line = line;
		}

		/**
		 * Each value yields exactly one item, its whole input line.
		 */
		public Iterator<String> iterator() {
			return Collections.singletonList(line).iterator();
		}

		public void setValueItem(DayPartition key, String item) {
		}

		public ReformMember getOutputPath(final DayPartition key, final String index) {
			return new ReformMember() {
				public String getFile() {
					// For example, "20240101" plus the delimiter plus "00001" becomes
					// "20240101_00001", and the task suffix is added after that.
					return key.day + ReformOutputFormat.OUTPUTNAME_DELIMITER + index;
				}
			};
		}

		public long[] getValues() {
			return null;
		}

		public String toString() {
			return line;
		}
	}
}
