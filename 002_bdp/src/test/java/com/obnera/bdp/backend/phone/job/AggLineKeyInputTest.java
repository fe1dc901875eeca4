/*
 * Runs a local, map-only Hadoop job over two input roots to check that MyCombineTextInputFormat,
 * set to build AggLineKey keys, tags each text line with the name of the folder holding its file.
 * The mapper writes that folder name and the line joined by a tab. With no reducers, the test
 * reads back the single map output file, sorts it and compares it with the expected lines.
 */
package com.obnera.bdp.backend.phone.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.common.inputformat.text.MyCombineTextInputFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AppendJob's input: MyCombineTextInputFormat with AggLineKey reads the previous and the new
 * folder in one job and gives each line the name of its parent folder.
 */
public class AggLineKeyInputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Emits folder name, tab and line as the key with a null value, so the output file holds
	 * exactly those strings; getParentName is the value under test.
	 */
	public static class ParentMapper extends Mapper<AggLineKey, Text, Text, NullWritable> {
		@Override
		protected void map(AggLineKey key, Text value, Context context) throws IOException, InterruptedException {
			context.write(new Text(key.getParentName() + "\t" + value), NullWritable.get());
		}
	}

	@Test
	public void linesCarryParentFolderName() throws Exception {
		// Each root gets a dated subfolder, so the expected parent names (20240101, 20240102)
		// differ from the root names last and new. A key that reported the input root would fail
		// the assert.
		File last = new File(tmp.getRoot(), "last/20240101");
		File newest = new File(tmp.getRoot(), "new/20240102");
		last.mkdirs();
		newest.mkdirs();
		Files.write(new File(last, "part-r-00000").toPath(), "460001 13800000001\n460002 13800000002\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(newest, "part-r-00000").toPath(), "460003 13800000003\n".getBytes(StandardCharsets.UTF_8));

		Configuration conf = new Configuration();
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");
		// The input format takes its key class from this setting; the mapper's key type is
		// AggLineKey to match it.
		conf.set(MyCombineTextInputFormat.LINE_KEY_CLASS, AggLineKey.class.getName());
		Job job = Job.getInstance(conf, "append-input");
		job.setInputFormatClass(MyCombineTextInputFormat.class);
		job.setMapperClass(ParentMapper.class);
		job.setNumReduceTasks(0);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		FileInputFormat.addInputPath(job, new Path(tmp.getRoot().getPath(), "last"));
		FileInputFormat.addInputPath(job, new Path(tmp.getRoot().getPath(), "new"));
		// The part files sit one level below the added paths, so recursive listing is needed for
		// them to be read.
		FileInputFormat.setInputDirRecursive(job, true);
		File out = new File(tmp.getRoot(), "out");
		FileOutputFormat.setOutputPath(job, new Path(out.getPath()));
		assertTrue(job.waitForCompletion(false));

		// With zero reducers the output is named part-m-, and both roots land in one file. Sorting
		// removes any dependence on the order the files were read.
		List<String> lines = Files.readAllLines(new File(out, "part-m-00000").toPath(), StandardCharsets.UTF_8);
		Collections.sort(lines);
		assertEquals(Arrays.asList("20240101\t460001 13800000001", "20240101\t460002 13800000002", "20240102\t460003 13800000003"), lines);
	}
}
