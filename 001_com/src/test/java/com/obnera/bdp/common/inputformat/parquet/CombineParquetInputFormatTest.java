/*
 * Writes one Parquet file of two rows, the second without imsi, under day= and minute= partition
 * folders. A local map-only job then reads it through CombineParquetInputFormat. The mapper emits
 * each joined row followed by "#" and the MSISDN value, and the single output file is compared
 * line by line.
 */
package com.obnera.bdp.common.inputformat.parquet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.common.model.mr.TabField;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A local MapReduce job reads a Parquet file of an Impala-style table folder through
 * CombineParquetInputFormat; ParquetHelper joins each row with "|".
 */
public class CombineParquetInputFormatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class JoinMapper extends Mapper<NullWritable, ParquetResult, Text, NullWritable> {
		private ParquetHelper helper = new ParquetHelper();
		/**
		 * Named in upper case while the schema uses lower case. The expected output shows the
		 * value is still found.
		 */
		private TabField msisdn = new TabField("MSISDN", -1);

		@Override
		protected void map(NullWritable key, ParquetResult value, Context context) throws IOException, InterruptedException {
			// The joined bytes are decoded with the platform charset, which is enough for these
			// ASCII values.
			String line = new String(helper.replace(value, "|".getBytes())) + "#" + msisdn.getValue(value);
			context.write(new Text(line), NullWritable.get());
		}
	}

	@Test
	public void readsFieldsBack() throws Exception {
		Configuration conf = new Configuration();
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");

		// Hive/Impala lowercase the column names
		MessageType schema = MessageTypeParser.parseMessageType(
				"message xdr { optional binary msisdn (UTF8); optional binary imsi (UTF8); optional binary starttime (UTF8); }");
		// The file sits three folders below "in", which is why the input directory is read
		// recursively.
		Path file = new Path(tmp.getRoot().getPath(), "in/xdr_tab/day=20240101/minute=1200/0.parq");
		try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(file).withConf(conf).withType(schema).build()) {
			SimpleGroupFactory groups = new SimpleGroupFactory(schema);
			writer.write(groups.newGroup().append("msisdn", "13800000001").append("imsi", "460001234567890").append("starttime", "120000"));
			// no imsi
			writer.write(groups.newGroup().append("msisdn", "13800000002").append("starttime", "120500"));
		}

		Job job = Job.getInstance(conf, "parquet");
		job.setInputFormatClass(CombineParquetInputFormat.class);
		job.setMapperClass(JoinMapper.class);
		// With no reducers, the mapper writes the output directly, into the single file
		// part-m-00000.
		job.setNumReduceTasks(0);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		FileInputFormat.addInputPath(job, new Path(tmp.getRoot().getPath(), "in"));
		FileInputFormat.setInputDirRecursive(job, true);
		File out = new File(tmp.getRoot(), "out");
		FileOutputFormat.setOutputPath(job, new Path(out.getPath()));
		assertTrue(job.waitForCompletion(false));

		List<String> lines = Files.readAllLines(new File(out, "part-m-00000").toPath(), StandardCharsets.UTF_8);
		// Lines come in write order, since one file gives one split and one mapper.
		assertEquals(Arrays.asList("13800000001|460001234567890|120000#13800000001", "13800000002||120500#13800000002"), lines);
	}
}
