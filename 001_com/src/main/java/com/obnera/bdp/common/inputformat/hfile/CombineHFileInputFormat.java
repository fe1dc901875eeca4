/*
 * Groups HFiles into combined splits without splitting any single file, and reads each file of a
 * split with an HFileRecordReader. CombineFileRecordReader constructs that reader by reflection
 * for each file index in turn.
 */
package com.obnera.bdp.common.inputformat.hfile;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

public class CombineHFileInputFormat extends CombineFileInputFormat<ImmutableBytesWritable, HFileResult> {

    @Override
    protected boolean isSplitable(JobContext context, Path file){
        return false;
    }

    @Override
    public RecordReader<ImmutableBytesWritable, HFileResult> createRecordReader(InputSplit split,
                                                                                 TaskAttemptContext context) throws IOException {
        // The cast holds because CombineFileInputFormat produces CombineFileSplit instances.
        return new CombineFileRecordReader<ImmutableBytesWritable, HFileResult>(
                (CombineFileSplit) split, context, HFileRecordReader.class);
    }
}
