/*
 * Reads one file of a combined split as an HFile and turns its cells into one record per row. The
 * key is the row, and the value holds that row's cells whose qualifiers are listed in the
 * "htable.column.enum" setting, as strings. initialize must run first: it opens the reader and
 * places the scanner on the first cell. The end of a row is only seen when the next row's cell
 * arrives, so nextKeyValue keeps that cell in lastKv and starts the following record with it. The
 * same key and value objects are refilled on every call.
 */
package com.obnera.bdp.common.inputformat.hfile;

import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.model.mr.MyCounter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class HFileRecordReader extends RecordReader<ImmutableBytesWritable, HFileResult> {
	
	/**
	 * Qualifiers to keep; cells with other qualifiers still count toward kvCount but are not put
	 * into the value.
	 */
	private Set<String> columnSet = new HashSet<>();

	private HFile.Reader hreader;
	private CombineFileSplit combineFileSplit;
	/**
	 * Position of this reader's file within the combined split, as given to the constructor.
	 */
	private int indexPath;
	private FileSplit fileSplit;
	private HFileScanner hscanner;
	private TaskAttemptContext context;
	/**
	 * Cells read so far. It drives getProgress, and while it is 0 the loop tests isSeeked instead
	 * of advancing the scanner.
	 */
	private long entryCount;
	private long entries;
	private KeyValue hfileKv;
	/**
	 * Lookahead cell: the first cell of the next row, read while finishing the previous one, or
	 * null.
	 */
	private KeyValue lastKv;
	/**
	 * Cells added to the current row; a nonzero count at end of file means one last row is still
	 * to be returned.
	 */
	private int kvCount;
	/**
	 * Set at end of file or when the file could not be opened, so the loop stops before it touches
	 * the scanner.
	 */
	private boolean completed;
	
	private String qualifier;
	
	private ImmutableBytesWritable key = new ImmutableBytesWritable(new byte[0], 0, 0);
	private HFileResult value =	new HFileResult();
	
	
	/**
	 * Takes the arguments CombineFileRecordReader passes when it creates one reader per file; the
	 * split argument of initialize is then ignored.
	 */
	public HFileRecordReader(
			CombineFileSplit combineFileSplit, TaskAttemptContext context, 
			Integer index)
			throws IOException {
		this.combineFileSplit = combineFileSplit;
		this.indexPath = index;
	}


	@Override
	public void initialize(InputSplit inputsplit, TaskAttemptContext context) throws IOException, InterruptedException {
		// Describes only the file at indexPath, using the offset, length and hosts the combined
		// split holds for it.
		fileSplit = new FileSplit(combineFileSplit.getPath(indexPath),
	            combineFileSplit.getOffset(indexPath),
	            combineFileSplit.getLength(indexPath),
	            combineFileSplit.getLocations());
		
		// The descriptor only feeds the CacheConfig built below.
		HColumnDescriptor columnDesc = new HColumnDescriptor(ClusterConstant.COMPLEX_FAMILY_BYTES);
		columnDesc.setCompactionCompressionType(Compression.Algorithm.SNAPPY);
		columnDesc.setCompressionType(Compression.Algorithm.SNAPPY);
		columnDesc.setMaxVersions(1);
		this.context = context;
		Configuration conf = context.getConfiguration();
		String[] columnArr = conf.getStrings("htable.column.enum");
		columnSet.addAll(Arrays.asList(columnArr));
		CacheConfig cacheConf = new CacheConfig(conf, columnDesc);
		FileSystem fs = this.fileSplit.getPath().getFileSystem(conf);
		
		// A file that cannot be opened is counted as IGNORE and skipped: completed makes
		// nextKeyValue return false at once, and close finds hreader null.
		try {
			hreader = HFile.createReader(fs, this.fileSplit.getPath(), cacheConf, conf);
		} catch (Exception e) {
			this.completed = true;
			context.getCounter(MyCounter.IGNORE).increment(1);
			e.printStackTrace();
			return ;
		}
		
		hreader.loadFileInfo();
		hscanner = hreader.getScanner(false, false, false);
		hscanner.seekTo();
		entries = this.hreader.getEntries();
	}

	
	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		try {
			if( lastKv != null ) {
				key.set(lastKv.getRowArray(), lastKv.getRowOffset(), lastKv.getRowLength());
				value.clearValue();
				addQualifierValue(lastKv);
				lastKv = null;
			}
			// seekTo() in initialize already stands on the first cell.
			while (!completed && (entryCount == 0 ? hscanner.isSeeked() : hscanner.next())) {
				entryCount++;
				hfileKv = hscanner.getKeyValue();
				// Example: for cells r1:a, r1:b, r2:a, the first call sets key to r1, adds r1:b,
				// meets r2:a at entry 3, keeps it as lastKv and returns r1. The second call starts
				// r2 from lastKv, finds no more cells and returns r2 because kvCount is 1. A third
				// call returns false.
				if (!Bytes.equals(key.get(), key.getOffset(), key.getLength(),
                      hfileKv.getRowArray(), hfileKv.getRowOffset(), hfileKv.getRowLength())) {
					// entryCount is 1 only for the file's first cell, whose row differs from the
					// empty initial key, so that cell starts a row instead of ending one.
					if( entryCount > 1 ) {
						this.lastKv = hfileKv;
						// Reset because lastKv is counted again when the next call adds it.
						this.kvCount = 0;
						return true;
					}
					
					key.set(hfileKv.getRowArray(), hfileKv.getRowOffset(), hfileKv.getRowLength());
				}
				addQualifierValue(hfileKv);
			}
			// An empty file arrives here with kvCount 0 and yields no record.
			completed = true;
			if( this.kvCount > 0 ) {
				this.kvCount = 0;
				return true;
			}
			return false;
		} catch (Exception e) {
			// Any read error ends this file: the counter is raised and false is returned instead
			// of failing the task.
			context.getCounter(MyCounter.IGNORE).increment(1);
			e.printStackTrace();
			return false;
		}
	}

	
	//解析列值
	private void addQualifierValue(KeyValue kv) {
		this.kvCount++;		
		// Qualifier and value bytes are decoded as UTF-8 by Bytes.toString.
		qualifier = Bytes.toString(kv.getQualifierArray(), kv.getQualifierOffset(), kv.getQualifierLength());
		if (columnSet.contains(qualifier)) {
			value.put(qualifier, Bytes.toString(kv.getValueArray(), kv.getValueOffset(), kv.getValueLength()));
		}
	}

	@Override
	public ImmutableBytesWritable getCurrentKey() throws IOException, InterruptedException {
		return key;
	}

	@Override
	public HFileResult getCurrentValue() throws IOException, InterruptedException {
		return value;
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
	    if (entries > 0) {
	        // Share of cells read so far. entries stays 0 when the file could not be opened, so
	        // progress is then 0.
	        return Math.min(1.0f, entryCount/(float)entries);
	    }
	    return 0;
	}

	@Override
	public void close() throws IOException {
		if (hreader != null) {
			hreader.close();
		}
	}
}
