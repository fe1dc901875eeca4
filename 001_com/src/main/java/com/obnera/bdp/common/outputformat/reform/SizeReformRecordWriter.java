/*
 * Writes each value as one line to a stream that opens lazily and rolls over by size. On the first
 * write after opening or rotation, it asks the value for an output member, which may carry a
 * zero-padded index. It then attaches the partition and writer attributes and obtains the stream
 * from the context. Bytes are counted per record, and the stream is closed once the count reaches
 * the limit.
 */
package com.obnera.bdp.common.outputformat.reform;

import java.io.IOException;
import java.text.NumberFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;

public class SizeReformRecordWriter<K extends ReformPartition, V extends ReformValue<K,?>> 
            extends ReformRecordWriter<K, V> {
	
	private static final Log log = LogFactory.getLog(SizeReformRecordWriter.class);
	
	public static final String utf8 = "UTF-8";
	
	private final byte[] newline;
    private final int lineSepLength;
    
	private final long limit;
	
	private NumberFormat splitNumberFormat = null;
	
	private ReformOutputStream out = null;
	
	private long size;

	public SizeReformRecordWriter(ReformContext context, ReformPartition partition) {
		super(context, partition);
		this.newline = context.getLineSeparator();;
		this.lineSepLength = newline.length;
		this.limit = context.getLimit();
		// With digits 5, index 3 formats as "00003"; grouping is off so that large indexes get no
		// separators.
		if (context.getDigits() > 0) {
			splitNumberFormat = NumberFormat.getInstance();
			splitNumberFormat.setMinimumIntegerDigits(context.getDigits());
			splitNumberFormat.setGroupingUsed(false);
		}
	}
	
	/**
	 * Returns the number of bytes written: a Text writes its valid bytes up to getLength, and
	 * anything else writes the UTF-8 bytes of toString.
	 */
	private int writeObject(Object o) throws IOException {
		if (o instanceof Text) {
			Text to = (Text) o;
			out.write(to.getBytes(), 0, to.getLength());
			return to.getLength();
		} else {
			byte[] by = o.toString().getBytes(utf8);
			out.write(by);
			return by.length;
		}
	}

	@Override
	public void write(K key, V value) throws IOException {
		if (out == null) {
			String formatIndex = null;
			if (splitNumberFormat != null) {
				long index = context.getIncrementValue(key);
				formatIndex = splitNumberFormat.format(index);
			}
			// partition is set by the constructor, and the outputs always pass a key clone, so the
			// fallback clone applies only to a null partition.
			K keyClone = (K)partition;
			if (keyClone == null) {
				keyClone = (K) key.clone();
			}
			ReformMember reformMember = value.getOutputPath(keyClone, formatIndex);
			reformMember.setPartition(keyClone);
			reformMember.setWriterAttr(writerAttr);
			out = context.getOutputStream(reformMember);
		}
		size += writeObject(value);
		out.write(newline);
		out.increment(value.getValues());
		size += lineSepLength;
		
		// Rotation happens after the record is written, so a file can exceed the limit by up to
		// one record, e.g. with limit 100 and 41-byte lines it closes at 123 bytes.
		if (size >= limit) {
			try {
				out.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			} finally {
				// out is nulled even on failure, so the next write opens a new stream with a fresh
				// index.
				out = null;
				size = 0;
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Closing twice is harmless: out is null after the first close, and size is reset either
		// way.
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			} finally {
				out = null;
			}
		}
		size = 0;
	}
}
