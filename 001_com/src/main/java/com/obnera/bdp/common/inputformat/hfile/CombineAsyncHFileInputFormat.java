/*
 * Packs many HFiles into combined splits and reads each file with its own asynchronous reader.
 * CombineFileRecordReader builds one HFileAsyncRecordReader per file through its
 * (CombineFileSplit, TaskAttemptContext, Integer) constructor and moves to the next file when one
 * is exhausted.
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

/**
 * desc   : 利用异步解析HFile的方式读取合并后的文件
 */
public class CombineAsyncHFileInputFormat extends CombineFileInputFormat<ImmutableBytesWritable, HFileResult> {

    /**
     * Returning false keeps each HFile whole within a split.
     */
    @Override
    protected boolean isSplitable(JobContext context, Path file){
        return false;
    }

    @Override
    public RecordReader<ImmutableBytesWritable, HFileResult> createRecordReader(InputSplit split,
                                                                                 TaskAttemptContext context) throws IOException {
        return new CombineFileRecordReader<ImmutableBytesWritable, HFileResult>(
                (CombineFileSplit) split, context, HFileAsyncRecordReader.class);
    }
}
