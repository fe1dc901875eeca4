/*
 * Reads one HFile of a combined split on a background thread and hands its rows to the task in
 * batches. The scanner thread groups f0 cells by row into reusable HFileResult objects and fills
 * ResultCarrier batches. It puts each full batch into a small lock-guarded ring. nextKeyValue
 * takes batches from the ring, returns their rows one by one and sends each exhausted batch back
 * through carrierConveyor for reuse. The completed flag tells take to return null once the ring is
 * empty. initialize must run before nextKeyValue.
 */
package com.obnera.bdp.common.inputformat.hfile;

import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlVersion;
import com.obnera.bdp.common.control.HRowVersion;
import com.obnera.bdp.common.control.HValueVersion;
import com.obnera.bdp.common.control.LineParser;
import com.obnera.bdp.common.control.TableDescriptor;
import com.obnera.bdp.common.control.TableDescriptorContext;
import com.obnera.bdp.common.model.mr.MyCounter;
import com.obnera.bdp.common.serialization.WritableSerialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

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

import java.util.Base64;

public class HFileAsyncRecordReader extends RecordReader<ImmutableBytesWritable, HFileResult> {

	/**
	 * Files shorter than 20 MiB get a ring of only 2 carriers instead of resultCapacity.
	 */
	private long lengthExceed = 20 * 1024 * 1024;
	/**
	 * Number of filled carriers the ring holds before the scanner thread blocks in put.
	 */
	private int resultCapacity = 20;
	/**
	 * Results per carrier; each carrier preallocates this many HFileResult objects.
	 */
	private int resultUnitSize = 200;
	/**
	 * Table descriptors keyed by control version and then by table code; they are decoded in
	 * initialize and read by the scanner thread.
	 */
	private Map<CtlVersion, Map<String, TableDescriptor>> tabDescContext = new HashMap<>();

	private HFile.Reader hreader;
	private FileSplit fileSplit;
	private HFileScanner hscanner;
	private TaskAttemptContext context;
	/**
	 * Cells scanned so far, of any family; written by the scanner thread and read by getProgress.
	 */
	private long entryCount;
	private long entries;
	/**
	 * Set once no more carriers will arrive: by the scanner thread when it ends, or by initialize
	 * when the file cannot be opened.
	 */
	private boolean completed;

	private HFileReader readerTask;

	/**
	 * Called with this file's index in the combined split; the ring and its lock are built here
	 * because the ring size depends on the file length.
	 */
	public HFileAsyncRecordReader(CombineFileSplit combineFileSplit, TaskAttemptContext context, Integer index) throws IOException {
		this.context = context;
		this.fileSplit = new FileSplit(combineFileSplit.getPath(index), combineFileSplit.getOffset(index),
				combineFileSplit.getLength(index), combineFileSplit.getLocations());
		if (fileSplit.getLength() < lengthExceed) {
			resultCapacity = 2;
		}
		items = new ResultCarrier[resultCapacity];
		lock = new ReentrantLock(false);
		notEmpty = lock.newCondition();
		notFull = lock.newCondition();
	}


	@SuppressWarnings("resource")
	@Override
	public void initialize(InputSplit inputsplit, TaskAttemptContext context) throws IOException, InterruptedException {

		HColumnDescriptor columnDesc = new HColumnDescriptor(ClusterConstant.COMPLEX_FAMILY_BYTES);
		columnDesc.setCompactionCompressionType(Compression.Algorithm.SNAPPY);
		columnDesc.setCompressionType(Compression.Algorithm.SNAPPY);
		columnDesc.setMaxVersions(1);

		Configuration conf = context.getConfiguration();
		WritableSerialization writableSer = new WritableSerialization();
		writableSer.setConf(conf);
		WritableSerialization.WritableDeserializer deserializer = writableSer.getDeserializer(TableDescriptor.class);
		deserializer.open();
		try {
			// The descriptors arrive as MIME Base64 text under HFileConstant.BIZTAB_DESC and are
			// deserialized as a Writable into a TableDescriptorContext.
			Base64.Decoder decoder = Base64.getMimeDecoder();
			String decodedStr = conf.get(HFileConstant.BIZTAB_DESC);
			byte[] descByte = decoder.decode(decodedStr);
			TableDescriptorContext descriptorContext = new TableDescriptorContext();
			deserializer.deserialize(descByte, descriptorContext);
			tabDescContext = descriptorContext.getTabDescContext();
		} finally {
			deserializer.close();
		}
		HRowVersion rowVersion = null;
		HValueVersion valueVersion = null;
		try {
			// The row and value version enums are resolved by class name and constant name at run
			// time; any failure is rethrown unchecked.
			@SuppressWarnings("rawtypes")
			Class rowVersionClass = Class.forName(HFileConstant.HROW_VERSION_CLASS);
			@SuppressWarnings("unchecked")
			HRowVersion rowVersion0 = (HRowVersion) Enum.valueOf(rowVersionClass, HFileConstant.HROW_VERSION_NAME);
			rowVersion = rowVersion0;

			@SuppressWarnings("rawtypes")
			Class valueVersionClass = Class.forName(HFileConstant.HVALUE_VERSION_CLASS);
			@SuppressWarnings("unchecked")
			HValueVersion valueVersion0 = (HValueVersion) Enum.valueOf(valueVersionClass, HFileConstant.HVALUE_VERSION_NAME);
			valueVersion = valueVersion0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		CacheConfig cacheConf = new CacheConfig(conf, columnDesc);
		FileSystem fs = fileSplit.getPath().getFileSystem(conf);
		// A file that fails to open is counted as IGNORE and marked completed, so nextKeyValue
		// returns false at once instead of failing the task.
		try {
			hreader = HFile.createReader(fs, fileSplit.getPath(), cacheConf, conf);
			hreader.loadFileInfo();
			hscanner = hreader.getScanner(false, false, false);
			// seekTo positions the scanner at the first cell; for an empty file isSeeked stays
			// false and the scanner thread ends without producing rows.
			hscanner.seekTo();
			this.entries = hreader.getEntries();
			readerTask = new HFileReader(rowVersion, valueVersion);
			readerTask.start();
		} catch (Exception e) {
			completed = true;
			context.getCounter(MyCounter.IGNORE).increment(1L);
			e.printStackTrace();
		}
	}

	/**
	 * Carrier the task thread is reading. key and value point into it and stay valid only until
	 * that carrier goes back to carrierConveyor for refilling.
	 */
	private ResultCarrier carrier = null;
	private ImmutableBytesWritable key = new ImmutableBytesWritable(new byte[0], 0, 0);
	private HFileResult value = new HFileResult();

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {

		// When the current carrier is exhausted, it is returned for reuse and the next full one is
		// taken from the ring. A null from take means the scanner has finished and the ring is
		// empty.
		while (carrier == null || (value = carrier.readNext()) == null) {
			if (carrier != null) {
				carrierConveyor.put(carrier);
			}
			carrier = take();
			if (carrier == null) {
				return false;
			} else {
				carrier.iteratorRead();
			}
		}
		key = value.getRow();
		return true;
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
		// Progress is cells scanned over cells in the file, e.g. 50 of 200 gives 0.25, capped at
		// 1; a file with no entries reports 0.
		if (entries > 0) {
			return Math.min(1.0f, (float) entryCount / (float) entries);
		} else {
			return 0;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			if (readerTask != null) {
				// Stops the reader thread, which may be blocked on a full ring, and waits for it so
				// the HFile is not closed while it is still being scanned.
				readerTask.interrupt();
				readerTask.join();
			}
		} catch (InterruptedException e) {
			throw new IOException();
		}
		if (hreader != null) {
			hreader.close();
		}
	}


	/**
	 * Unbounded pool of emptied carriers that the task thread passes back to the scanner thread.
	 */
	private BlockingQueue<ResultCarrier> carrierConveyor = new LinkedBlockingQueue<>();

		/**
		 * Batch of preallocated results that the scanner thread fills and the task thread then
		 * reads. size records how many were filled so reading stops there: with capacity 200 and 3
		 * writes, readNext gives three results, then null.
		 */
		class ResultCarrier {
			private int capacity;
			private int size;
			private int index;
			private Queue<HFileResult> resultQueue = new LinkedList<>();
			private Iterator<HFileResult> iter = null;

			public ResultCarrier(int capacity) {
				this.capacity = capacity;
				for (int i = 0; i < capacity; i++) {
					resultQueue.add(new HFileResult());
				}
			}

			public int capacity() {
				return capacity;
			}

			public int size() {
				return size;
			}

			public void iteratorWrite() {
				iter = resultQueue.iterator();
				size = 0;
			}

			public HFileResult writeNext() {
				if (iter.hasNext()) {
					size++;
					return iter.next();
				}
				return null;
			}

			public void iteratorRead() {
				iter = resultQueue.iterator();
				index = 0;
			}

			public HFileResult readNext() {
				if (iter.hasNext() && index++ < size) {
					return iter.next();
				}
				return null;
			}
		}

		/**
		 * Scanner thread: walks every cell of the HFile, starts a new result whenever the row
		 * changes, and adds each f0 cell's qualifier and value to it.
		 */
		class HFileReader extends Thread {
			private ResultCarrier carrier = null;
			private HFileResult value = null;
			private ImmutableBytesWritable key = new ImmutableBytesWritable(new byte[0], 0, 0);

			private HRowVersion rowVersion;
			private HValueVersion valueVersion;

			private String family = null;
			private String qualifier = null;

			public HFileReader(HRowVersion rowVersion, HValueVersion valueVersion) {
				this.rowVersion = rowVersion;
				this.valueVersion = valueVersion;
			}

			@Override
			public void run() {

				try {
					KeyValue hfileKv = null;
					// entryCount counts cells of every family so it matches hreader.getEntries for
					// progress.
					for (boolean more = hscanner.isSeeked(); more; more = hscanner.next()) {
						entryCount++;
						hfileKv = hscanner.getKeyValue();
						family = Bytes.toString(hfileKv.getFamilyArray(), hfileKv.getFamilyOffset(), hfileKv.getFamilyLength());

						if (!"f0".equals(family)) {
							continue;
						}

						// Cells of one row are adjacent in a sorted HFile, so comparing with the
						// previous row key is enough to group them.
						if (!Bytes.equals(key.get(), key.getOffset(), key.getLength(), hfileKv.getRowArray(),
								hfileKv.getRowOffset(), hfileKv.getRowLength())) {
							setRowKey(hfileKv);
						}

						addQualifierValue(hfileKv);
					}
					// hand over the last, partly filled carrier
					if (carrier != null) {
						put(carrier);
					}
				} catch (Exception e) {
					// Failures are counted as IGNORE; the finally block still marks completion so
					// the task thread is not left waiting.
					context.getCounter(MyCounter.IGNORE).increment(1L);
					e.printStackTrace();
				} finally {
					// completed is set and signalled under the ring's lock, so a take that has
					// just found the ring empty cannot miss the wake-up.
					lock.lock();
					try {
						completed = true;
						notEmpty.signal();
					} finally {
						lock.unlock();
					}
				}
			}

			/**
			 * Claims the next free result slot. A full carrier goes to the ring, blocking while
			 * the ring is full; then a returned carrier is reused if one is waiting, otherwise a
			 * new one is allocated. The table code and control version are then read from the row
			 * key through the row version.
			 */
			private void setRowKey(KeyValue kv) throws InterruptedException {
				while (carrier == null || (value = carrier.writeNext()) == null) {
					if (carrier != null) {
						put(carrier);
					}
					carrier = carrierConveyor.poll();
					if (carrier == null) {
						carrier = new ResultCarrier(resultUnitSize);
					}
					carrier.iteratorWrite();
				}
				value.clearValue();
				key = value.getRow();
				key.set(kv.getRowArray(), kv.getRowOffset(), kv.getRowLength());

				value.setRowVersion(this.rowVersion);

				value.setTabCode(this.rowVersion.getTabCode(key.get(), key.getOffset()));
				// The control version comes back as text and must parse as an int; a
				// NumberFormatException ends the scan through run's catch.
				value.setCtlVersion(new CtlVersion(Integer.parseInt(this.rowVersion.getCtlVersion(key.get(), key.getOffset()))));

			}

			/**
			 * Qualifier 0 carries the packed record: the bytes after the offset given by the value
			 * version are split into columns with the table's heads and separator. Other
			 * qualifiers become string columns. A second record or a repeated qualifier in one row
			 * counts as DUPLICATE.
			 */
			private void addQualifierValue(KeyValue kv) {
				qualifier = Bytes.toString(kv.getQualifierArray(), kv.getQualifierOffset(), kv.getQualifierLength());

				if ("0".equals(qualifier)) {
					int recordOffset = this.valueVersion.getRecordOffset(kv.getValueArray(), kv.getValueOffset(), this.rowVersion.length());
					byte[] complexValue = new byte[kv.getValueLength() - recordOffset];
					System.arraycopy(kv.getValueArray(), kv.getValueOffset() + recordOffset, complexValue, 0, complexValue.length);
					if (value.columnSize() > 0) {
						context.getCounter(MyCounter.DUPLICATE).increment(1L);
					}
					value.setComplexValue(complexValue);

					Map<String, TableDescriptor> tabDescMap = tabDescContext.get(value.getCtlVersion());
					TableDescriptor tabDesc = tabDescMap == null ? null : tabDescMap.get(value.getTabCode());
					// A row without a descriptor is counted as IGNORE and its record cell is not
					// split; the scan goes on with the next rows.
					if (tabDesc == null) {
						System.out.println(value.getCtlVersion() + " " + value.getTabCode());
						context.getCounter(MyCounter.IGNORE).increment(1L);
						return;
					}
					LineParser.splitColumns(complexValue, tabDesc.getHeads(), tabDesc.getFieldSep(), value.getColumnMap());
				} else {
					if (value.containsKey(qualifier)) {
						context.getCounter(MyCounter.DUPLICATE).increment(1L);
					}
					value.put(qualifier, Bytes.toString(kv.getValueArray(), kv.getValueOffset(), kv.getValueLength()));
				}
			}
		}


		/** Ring buffer of filled carriers */
		private final ResultCarrier[] items;
		private int takeIndex;
		private int putIndex;

		/** Number of elements in the queue */
		private int count;

		/** Main lock guarding all access */
		private final ReentrantLock lock;

		/** Condition for waiting takes */
		private final Condition notEmpty;

		/** Condition for waiting puts */
		private final Condition notFull;

		protected int size() {
			final ReentrantLock lock = this.lock;
			lock.lock();
			try {
				return count;
			} finally {
				lock.unlock();
			}
		}

		protected void clear() {
			final ResultCarrier[] items = this.items;
			final ReentrantLock lock = this.lock;
			lock.lock();
			try {
				int i = takeIndex;
				int k = count;
				while (k-- > 0) {
					items[i] = null;
					i = inc(i);
				}
				count = 0;
				putIndex = 0;
				takeIndex = 0;
				notFull.signalAll();
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Blocks while every ring slot is full; an interrupt from close ends the wait with
		 * InterruptedException.
		 */
		protected void put(ResultCarrier e) throws InterruptedException {
			if (e == null) {
				throw new NullPointerException();
			}
			final ResultCarrier[] items = this.items;
			final ReentrantLock lock = this.lock;
			lock.lockInterruptibly();
			try {
				try {
					while (count == items.length) {
						notFull.await();
					}
				} catch (InterruptedException ie) {
					notFull.signal(); // propagate to a non-interrupted thread
					throw ie;
				}
				insert(e);
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Advances a ring index with wrap-around: with 2 slots, inc(0) is 1 and inc(1) is 0.
		 */
		final int inc(int i) {
			return (++i == items.length) ? 0 : i;
		}

		private void insert(ResultCarrier x) {
			items[putIndex] = x;
			putIndex = inc(putIndex);
			++count;
			notEmpty.signal();
		}

		/**
		 * Callers hold the lock and have checked that count is above zero; the slot is cleared so
		 * the ring does not keep the carrier.
		 */
		private ResultCarrier extract() {
			final ResultCarrier[] items = this.items;
			ResultCarrier x = items[takeIndex];
			items[takeIndex] = null;
			takeIndex = inc(takeIndex);
			--count;
			notFull.signal();
			return x;
		}

		/**
		 * Waits while the ring is empty and returns null only once it is empty and completed is
		 * set. The last, partly filled carrier is put before completion, so it is still delivered.
		 */
		protected ResultCarrier take() throws InterruptedException {
			final ReentrantLock lock = this.lock;
			lock.lockInterruptibly();
			try {
				try {
					while (count == 0) {
						if (completed) {
							return null;
						} else {
							notEmpty.await();
						}
					}
				} catch (InterruptedException ie) {
					notEmpty.signal(); // propagate to a non-interrupted thread
					throw ie;
				}
				ResultCarrier x = extract();
				return x;
			} finally {
				lock.unlock();
			}
		}
	}
