/*
 * Input format that packs many text files, or pieces of them, into combined splits and reads each
 * piece line by line through MyTextRecordReader, whose key is a configurable LineRecordKey
 * subclass and whose value is the line text.
 */
package com.obnera.bdp.common.inputformat.text;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

public class MyCombineTextInputFormat extends CombineFileInputFormat<LineRecordKey, Text>{
	/**
	 * Configuration property naming the LineRecordKey subclass that each reader instantiates by
	 * reflection, so that class needs a public no-argument constructor.
	 */
	public static final String LINE_KEY_CLASS = "line.key.class";
	public final static String DEFAULT_LINE_KEY_CLASS = XdrLineKey.class.getName();
	@Override
    protected boolean isSplitable(JobContext context, Path file) {
        // Uncompressed files and files with a splittable codec may be split; LineRecordReader realigns each piece to line boundaries.
        final CompressionCodec codec = new CompressionCodecFactory(context.getConfiguration()).getCodec(file);
        return codec == null || codec instanceof SplittableCompressionCodec;
    }
	
	/** 
     * 为combineSplit中的每一个Path创建一个MyTextRecordReader。
     */  
    public RecordReader<LineRecordKey, Text> createRecordReader(InputSplit split,TaskAttemptContext context) throws IOException {  
        // CombineFileRecordReader builds one MyTextRecordReader per file chunk of the combined
        // split through its (CombineFileSplit, TaskAttemptContext, Integer) constructor, and moves
        // to the next chunk when the current one is used up.
        return new CombineFileRecordReader((CombineFileSplit) split, context, MyTextRecordReader.class);
    } 
    
}
