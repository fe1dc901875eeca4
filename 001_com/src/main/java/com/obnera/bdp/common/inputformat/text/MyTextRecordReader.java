/*
 * Reads one chunk of a combined split as lines, delegating to Hadoop's LineRecordReader and
 * pairing each line with a key object that carries the line's offset plus fields derived from the
 * chunk's file. The constructor picks the chunk and builds the key, and initialize then fills the
 * key's file fields and opens the line reader. nextKeyValue and the getters may only be called
 * after initialize.
 */
package com.obnera.bdp.common.inputformat.text;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

public class MyTextRecordReader extends RecordReader<LineRecordKey, Text> {  
	private LineRecordReader recordReader;
	private int indexPath;  
    private FileSplit fileSplit;
    /**
     * Never assigned, so it stays null and LineRecordReader splits lines on LF, CR or CRLF.
     */
    private byte[] recordDelimiterBytes;
    
    private LineRecordKey key;
	
    public MyTextRecordReader(CombineFileSplit combineFileSplit, TaskAttemptContext context, Integer index) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {  
    	
    	this.indexPath = index;
        fileSplit = new FileSplit(combineFileSplit.getPath(indexPath), combineFileSplit.getOffset(indexPath), combineFileSplit
                .getLength(indexPath), combineFileSplit.getLocations()); 
        
        Class<?> lineKeyClass = Class.forName(context.getConfiguration().get(MyCombineTextInputFormat.LINE_KEY_CLASS, MyCombineTextInputFormat.DEFAULT_LINE_KEY_CLASS));
        // The key class comes from the job configuration and defaults to XdrLineKey; lookup or
        // instantiation failures propagate out of the constructor.
        key = (LineRecordKey) lineKeyClass.newInstance();
    } 
    
    public void initialize(InputSplit inputsplit,  
            TaskAttemptContext context) throws IOException, InterruptedException{
    	System.out.println("InputSplitName:" + fileSplit.getPath().getName());
    	// The inputsplit argument is ignored; the chunk chosen in the constructor drives both the
    	// key fields and the line reader.
    	key.set(fileSplit, context);
    	recordReader = new LineRecordReader(recordDelimiterBytes);
		recordReader.initialize(fileSplit, context);
    }

    
	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		return this.recordReader.nextKeyValue();
	}


	public LineRecordKey getCurrentKey() throws IOException, InterruptedException {
		// The same key object is returned for every line with only its offset updated, so a caller
		// that keeps a reference sees later offsets.
		key.setOffset(recordReader.getCurrentKey());
		return key;
	}

	
	public Text getCurrentValue() throws IOException, InterruptedException {
		return recordReader.getCurrentValue();
	}

	public float getProgress() throws IOException, InterruptedException {
		return recordReader.getProgress();
	}

    public void close() throws IOException {
    	recordReader.close();
    }  
}
