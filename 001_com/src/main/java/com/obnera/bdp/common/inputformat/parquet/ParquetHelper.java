/*
 * Turns a ParquetResult into one delimited line of bytes by joining field strings with the given
 * delimiter. There are three forms: all fields in order, a chosen list of field indexes, or chosen
 * indexes where a per-index custom value replaces the field. Each call reuses one 1 MiB direct
 * buffer and then copies its content out, so one instance must not serve two calls at once.
 */
package com.obnera.bdp.common.inputformat.parquet;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class ParquetHelper {
	private int bufferSize = 1024 * 1024;
	/**
	 * A line longer than this buffer makes put throw BufferOverflowException.
	 */
	private ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
	
	public byte[] replace(ParquetResult value, byte[] delimiterTo) {
		this.byteBuffer.clear();
		
		int size = value.getFieldCount();
		String v = null;
		for (int i = 0; i < size-1; i++) {
			v = value.getString(i);
			// A null field leaves an empty slot: for fields a, null, c and delimiter | the result
			// is a||c. Strings are encoded with the platform default charset.
			if (v != null) this.byteBuffer.put(v.getBytes());
			this.byteBuffer.put(delimiterTo);
		}
		v = value.getString(size-1);
		if (v != null) this.byteBuffer.put(v.getBytes());
		
		// flip sets the limit to the bytes written, which sizes the copied array; copying out lets
		// the next call clear the buffer safely.
		this.byteBuffer.flip();
		byte[] bytes = new byte[this.byteBuffer.limit()];
		this.byteBuffer.get(bytes);
		return bytes;
	}
	
	
	/**
	 * 分隔符转换，只输出需要的字段
	 * @param fieldIndexs 需要字段
	 */
	public byte[] replace(ParquetResult value, byte[] delimiterTo, List<Integer> fieldIndexs) {
		this.byteBuffer.clear();
		
		int fieldIndex = 0;
		String v = null;
		for (int i = 0; i < fieldIndexs.size()-1; i++) {
			fieldIndex = fieldIndexs.get(i);
			// A negative index writes nothing but still gets its delimiter, which keeps later
			// columns in place: indexes [2, -1, 0] over fields x, y, z with a comma give z,,x.
			if (fieldIndex >= 0) {
				v = value.getString(fieldIndex);
				if (v != null) {
					this.byteBuffer.put(v.getBytes());
				}
			}
			this.byteBuffer.put(delimiterTo);
		}
		
		fieldIndex = fieldIndexs.get(fieldIndexs.size()-1);
		if (fieldIndex >= 0) {
			v = value.getString(fieldIndex);
			if (v != null) {
				this.byteBuffer.put(v.getBytes());
			}
		}
		
		this.byteBuffer.flip();
		byte[] bytes = new byte[this.byteBuffer.limit()];
		this.byteBuffer.get(bytes);
		return bytes;
	}
	
	
	/**
	 * 分隔符转换，只输出需要的字段，有业务值的字段用业务值替换
	 * @param fieldIndexs 需要字段
	 * @param customValues 每个字段对应的业务值
	 */
	public byte[] replace(ParquetResult value, byte[] delimiterTo, List<Integer> fieldIndexs, Map<Integer, String> customValues) {
		this.byteBuffer.clear();
		
		int fieldIndex = 0;
		String v = null;
		for (int i = 0; i < fieldIndexs.size()-1; i++) {
			fieldIndex = fieldIndexs.get(i);
			if (fieldIndex >= 0) {
				// A custom value is used in place of the field's own value, even when the field is
				// present.
				v = customValues.get(fieldIndex);
				if (v != null) {
					this.byteBuffer.put(v.getBytes());
				} else {
					v = value.getString(fieldIndex);
					if (v != null) {
						this.byteBuffer.put(v.getBytes());
					}
				}
			}
			this.byteBuffer.put(delimiterTo);
		}
		
		fieldIndex = fieldIndexs.get(fieldIndexs.size()-1);
		if (fieldIndex >= 0) {
			v = customValues.get(fieldIndex);
			if (v != null) {
				this.byteBuffer.put(v.getBytes());
			} else {
				v = value.getString(fieldIndex);
				if (v != null) {
					this.byteBuffer.put(v.getBytes());
				}
			}
		}
		
		this.byteBuffer.flip();
		byte[] bytes = new byte[this.byteBuffer.limit()];
		this.byteBuffer.get(bytes);
		return bytes;
	}
	
	
	public static void main(String[] args) {
		
	}
	
}
