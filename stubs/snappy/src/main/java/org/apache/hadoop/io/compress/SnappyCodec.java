/*
 * Hadoop's SnappyCodec is built on block streams: the compressor gathers each block, snappy-java
 * compresses it once finish() is called, and the decompressor takes one chunk and gives it back
 * uncompressed. Unlike Hadoop, the stub never checks for a native snappy library and never throws
 * when none is loaded.
 */
package org.apache.hadoop.io.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.xerial.snappy.Snappy;

/**
 * Stand-in, not part of the product (see stubs/snappy/pom.xml): Hadoop's block format for snappy
 * (BlockCompressorStream / BlockDecompressorStream) with the blocks compressed by snappy-java
 * instead of libhadoop.
 */
public class SnappyCodec implements Configurable, CompressionCodec {

	private Configuration conf;

	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	public Configuration getConf() {
		return conf;
	}

	/**
	 * Hadoop's SnappyCodec reads this key from its configuration without a null check. This stub
	 * falls back to 256 KiB when no configuration has been set.
	 */
	private int bufferSize() {
		return conf == null ? 256 * 1024 : conf.getInt("io.compression.codec.snappy.buffersize", 256 * 1024);
	}

	public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
		return createOutputStream(out, createCompressor());
	}

	public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor) throws IOException {
		int bufferSize = bufferSize();
		return new BlockCompressorStream(out, compressor, bufferSize, bufferSize / 6 + 32);
	}

	public Class<? extends Compressor> getCompressorType() {
		return BlockCompressor.class;
	}

	public Compressor createCompressor() {
		return new BlockCompressor();
	}

	public CompressionInputStream createInputStream(InputStream in) throws IOException {
		return createInputStream(in, createDecompressor());
	}

	public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor) throws IOException {
		return new BlockDecompressorStream(in, decompressor, bufferSize());
	}

	public Class<? extends Decompressor> getDecompressorType() {
		return BlockDecompressor.class;
	}

	public Decompressor createDecompressor() {
		return new BlockDecompressor();
	}

	public String getDefaultExtension() {
		return ".snappy";
	}

	/** Collects one block of input and hands it out compressed after finish(). */
	public static class BlockCompressor implements Compressor {
		private final ByteArrayOutputStream input = new ByteArrayOutputStream();
		private byte[] output;
		private int outputPos;
		private boolean finish;
		private long bytesRead, bytesWritten;

		public void setInput(byte[] b, int off, int len) {
			input.write(b, off, len);
			bytesRead += len;
		}

		public boolean needsInput() {
			return output == null;
		}

		public void setDictionary(byte[] b, int off, int len) {
		}

		public long getBytesRead() {
			return bytesRead;
		}

		public long getBytesWritten() {
			return bytesWritten;
		}

		public void finish() {
			finish = true;
		}

		public boolean finished() {
			return finish && output == null && input.size() == 0;
		}

		public int compress(byte[] b, int off, int len) throws IOException {
			if (output == null) {
				if (!finish || input.size() == 0) {
					return 0;
				}
				output = Snappy.compress(input.toByteArray());
				outputPos = 0;
				input.reset();
			}
			int n = Math.min(len, output.length - outputPos);
			System.arraycopy(output, outputPos, b, off, n);
			outputPos += n;
			bytesWritten += n;
			if (outputPos == output.length) {
				output = null;
			}
			return n;
		}

		public void reset() {
			input.reset();
			output = null;
			finish = false;
			bytesRead = bytesWritten = 0;
		}

		public void end() {
		}

		public void reinit(Configuration conf) {
			reset();
		}
	}

	/** Takes one compressed chunk and hands it out uncompressed. */
	public static class BlockDecompressor implements Decompressor {
		private byte[] input;
		private byte[] output;
		private int outputPos;

		public void setInput(byte[] b, int off, int len) {
			input = new byte[len];
			System.arraycopy(b, off, input, 0, len);
		}

		public boolean needsInput() {
			return input == null && output == null;
		}

		public void setDictionary(byte[] b, int off, int len) {
		}

		public boolean needsDictionary() {
			return false;
		}

		public boolean finished() {
			return false;
		}

		public int decompress(byte[] b, int off, int len) throws IOException {
			if (output == null) {
				if (input == null) {
					return 0;
				}
				output = Snappy.uncompress(input);
				outputPos = 0;
				input = null;
			}
			int n = Math.min(len, output.length - outputPos);
			System.arraycopy(output, outputPos, b, off, n);
			outputPos += n;
			if (outputPos == output.length) {
				output = null;
			}
			return n;
		}

		public int getRemaining() {
			return 0;
		}

		public void reset() {
			input = null;
			output = null;
		}

		public void end() {
		}
	}
}
