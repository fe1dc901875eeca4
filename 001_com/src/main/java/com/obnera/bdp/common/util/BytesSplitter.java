/*
 * Splits and rejoins byte arrays on a multi-byte delimiter without decoding them to strings. It
 * offers three independent modes on one object. A stateful cursor (array constructor plus next())
 * returns one field per call. A batch split (fieldSize constructor plus tokens) fills one reused
 * list. The replace overloads copy matched spans or joined fields through one lazily allocated 1
 * MB direct buffer kept on the instance. Each mode relies only on the fields its own constructor
 * sets, and one instance serves many calls in a row.
 */
package com.obnera.bdp.common.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 对byte[]的分割。
 *
 */
@SuppressWarnings("unused")
public class BytesSplitter {
	
    private byte[] array = null;
    private byte[] delimiter = null;
    private int arrayLength;
    private int delimiterLength;
    /**
     * Cursor state for next(): begin is the start of the pending field, offset is the next scan
     * position, and end is the count of positions where the delimiter still fits.
     */
    private int begin = 0;
    private int end = 0;
    private int offset = 0;
    private int fieldSize;
    private List<byte[]> byteArrays;
    
    public BytesSplitter(byte[] array, byte[] delimiter) {
    	if(delimiter.length == 0) {
    		throw new RuntimeException("delimiter is empty");
    	}
    	this.array = array;
    	this.delimiter = delimiter;
    	this.arrayLength = array.length;
    	this.delimiterLength = delimiter.length;
    	// With a 5-byte array and a 2-byte delimiter, end is 4, so offsets 0 to 3 are tested and
    	// array[offset + j] never runs past the array.
    	this.end = arrayLength - delimiterLength + 1;
    }
    
    /**
     * 滚动分割，直到不能再分割时返回null
     * @return byte[]
     */
    public byte[] next() {
    	// Returns the bytes between the previous delimiter and the next one; after the last
    	// delimiter it returns the tail once, then null. For "a,b," split on "," the calls yield
    	// "a", "b", an empty array, then null.
    	byte[] segment = null;
    	Outter:	for(; offset < end; offset++){
    		for(int j = 0; j < delimiterLength; j++) {
    			if(array[offset + j] != delimiter[j]) {
    				continue Outter;  
    			}  
    		}
    		segment = Arrays.copyOfRange(array, begin, offset);
    		begin = offset + delimiterLength;
    		// Skips the whole delimiter and returns before the loop's offset++ runs, so the next
    		// call starts right after the match.
    		offset += delimiterLength;
    		return segment;
    	}
    	// begin exceeds arrayLength only after the tail has been returned; setting it to
    	// arrayLength + 1 makes every later call return null.
    	if(begin <= arrayLength) {
    		segment = Arrays.copyOfRange(array, begin, arrayLength);
    		begin = arrayLength + 1;
    		offset = arrayLength + 1;
    	}
    	return segment;
    }
    

    /**
     * Fills the list with fieldSize nulls because tokens writes with set(count, ...), which needs
     * the slots to exist already.
     */
    public BytesSplitter(int fieldSize) {
    	this.fieldSize = fieldSize;
    	byteArrays = new ArrayList<byte[]>(fieldSize);
    	for(int i = 0; i < fieldSize; i++) {
    		byteArrays.add(null);
    	}
    }
    

    /**
     * Works only on an instance from the fieldSize constructor; otherwise the list is null.
     */
    public List<byte[]> tokens(byte[] array, byte[] delimiter){
    	return tokens(array, delimiter, this.fieldSize);
    }

    /**
     * 一次性分割所有的byte[]。
     * @param array
     * @param delimiter
     * @param getSize
     * @return List<byte[]>
     */
    public List<byte[]> tokens(byte[] array, byte[] delimiter, int getSize){  
    	// Writes into the one shared list and returns it, so a caller must copy results before the
    	// next call; slots past the fields found keep what an earlier call left there. getSize
    	// must not exceed the list size, or set throws IndexOutOfBoundsException. For example,
    	// "a|b|c" split on "|" with getSize 2 fills "a" and "b", breaks, and drops "c".
    	int begin = 0;
    	int count = 0;
    	int arrayLength = array.length;
    	int delimiterLength = delimiter.length;
    	
        Outter:	for(int i = 0; i < arrayLength - delimiterLength + 1; i++) {

        	for(int j = 0; j < delimiterLength; j++) {
        		if(array[i + j] != delimiter[j]) {
        			continue Outter;  
        		} 
        	}
			byteArrays.set(count, Arrays.copyOfRange(array, begin, i));
			begin = i + delimiterLength;
			// Backs i up by one so the loop's i++ resumes at the first byte after the delimiter.
			i = begin - 1;
			if(++count == getSize) break;
        }
        // When fewer than getSize delimiters were found, the remaining bytes become the last
        // field, even if they are empty.
        if(count < getSize) {
			byteArrays.set(count, Arrays.copyOfRange(array, begin, arrayLength));
		}
        return byteArrays;
    }
    
    public static byte[] hexStringToBytes(String hexStr) {
        // Each pair of hex digits becomes one byte, and an odd trailing digit is dropped by the
        // integer division. "ff" parses to 255 and then casts to -1; non-hex characters throw
        // NumberFormatException.
        byte[] b = new byte[hexStr.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer
                    .parseInt(hexStr.substring(i * 2, (1 + i) * 2), 16);
        }
        return b;
    }
     
    /**
     * Shared by every replace overload; output longer than 1 MB makes put throw
     * BufferOverflowException.
     */
    private int bufferSize = 1024 * 1024;
    private ByteBuffer byteBuffer;
 
    public BytesSplitter() {
        
    }
 
    /**
     * 将array中的delimiter替换为delimiterTo，使用堆外内存作为缓冲
     * @param array
     * @param delimiter
     * @param delimiterTo
     * @return byte[]
     */
    public byte[] replace(byte[] array, byte[] delimiter, byte[] delimiterTo) {
        // Allocated on first use and reused afterwards; clear() resets position and limit so old
        // contents are overwritten.
        if(byteBuffer == null) {
            byteBuffer = ByteBuffer.allocateDirect(bufferSize);
        } else {
            byteBuffer.clear();
        }
        
        int begin = 0;

        // Copies the unmatched span before each match, then the replacement, and resumes after the
        // match, so matches never overlap.
        for(int i = 0; i < array.length - delimiter.length + 1;i++){  
            int j = 0;
            while(j < delimiter.length && array[i + j] == delimiter[j]) {
                j++;
            }
                  
            if(j == delimiter.length) {
                //所有的位置均匹配成功
                byteBuffer.put(array, begin, i - begin);
                byteBuffer.put(delimiterTo);
                begin = i + delimiter.length;
                i = begin - 1;
            }  
        }  
        // Writes the tail after the last match, or the whole array if nothing matched.
        byteBuffer.put(array, begin, array.length - begin);
        // flip sets the limit to the bytes written, so the returned array is exactly the output
        // length.
        byteBuffer.flip();
        byte[] bytes = new byte[byteBuffer.limit()];
        byteBuffer.get(bytes);
        
        return bytes;  
    }
    
    /**
     * 按fieldIndexs的顺序用delimiterTo拼接字段，索引为负时该字段为空
     * @param fieldValues
     * @param delimiterTo
     * @param fieldIndexs
     * @return byte[]
     */
    public byte[] replace(List<byte[]> fieldValues, byte[] delimiterTo, List<Integer> fieldIndexs) {
    	// Treats each fieldIndexs entry as an output position naming the source field to write. A
    	// negative entry leaves that field empty but still writes its delimiter, so the column
    	// count stays fixed. With values [x, y, z], indexes [2, -1, 0] and "|", the result is
    	// "z||x"; an empty index list throws on get(-1).
    	if(byteBuffer == null) {
    		byteBuffer = ByteBuffer.allocateDirect(bufferSize);
    	} else {
    		byteBuffer.clear();
    	}
    	
    	int index = 0;

    	for(int i = 0; i < fieldIndexs.size() - 1; i++) {
    		index = fieldIndexs.get(i);
    		if(index >= 0) {
    			byteBuffer.put(fieldValues.get(index));
    		}
    		
    		byteBuffer.put(delimiterTo);
    	}
    	
    	index = fieldIndexs.get(fieldIndexs.size() -1);
    	if(index >= 0) {
    		byteBuffer.put(fieldValues.get(index));
    	}
    	
    	byteBuffer.flip();
    	byte[] bytes = new byte[byteBuffer.limit()];
    	byteBuffer.get(bytes);
    	
    	return bytes;
    }
    
    /**
     * 按顺序用delimiterTo拼接所有字段
     * @param fieldValues
     * @param delimiterTo
     * @return byte[]
     */
    public byte[] replace(List<byte[]> fieldValues, byte[] delimiterTo) {
    	if(byteBuffer == null) {
    		byteBuffer = ByteBuffer.allocateDirect(bufferSize);
    	} else {
    		byteBuffer.clear();
    	}

    	// The delimiter goes after every field but the last; an empty list throws on get(-1).
    	for(int i = 0; i < fieldValues.size() - 1; i++) {   		
    		byteBuffer.put(fieldValues.get(i));
    		byteBuffer.put(delimiterTo);
    	}
    	
    	byteBuffer.put(fieldValues.get(fieldValues.size() - 1));
    	
    	byteBuffer.flip();
    	byte[] bytes = new byte[byteBuffer.limit()];
    	byteBuffer.get(bytes);
    	
    	return bytes;
    }
    
    /**
     * 值不存在用fixValueMap对应位置的值替换
     * @param fieldValues
     * @param delimiterTo
     * @param fieldIndexs
     * @param fixValueMap
     * @return byte[]
     */
    public byte[] replace(List<byte[]> fieldValues, byte[] delimiterTo, List<Integer> fieldIndexs, Map<Integer, byte[]> fixValueMap) {
    	// Same as the index-based join, but a negative index falls back to fixValueMap, keyed by
    	// output position i rather than by source index. With no entry for that position, the
    	// field stays empty.
    	if(byteBuffer == null) {
    		byteBuffer = ByteBuffer.allocateDirect(bufferSize);
    	} else {
    		byteBuffer.clear();
    	}
    	
    	int index = 0;
    	byte[] val = null;

    	for(int i = 0; i < fieldIndexs.size() - 1; i++) {
    		index = fieldIndexs.get(i);
    		if(index >= 0) {
    			byteBuffer.put(fieldValues.get(index));
    		} else if(fixValueMap != null && (val = fixValueMap.get(i)) != null) {
    			byteBuffer.put(val);
    		} 
    		
    		byteBuffer.put(delimiterTo);
    	}
    	
    	index = fieldIndexs.get(fieldIndexs.size() -1);
    	if(index >= 0) {
    		byteBuffer.put(fieldValues.get(index));
    	} else if(fixValueMap != null && (val = fixValueMap.get(fieldIndexs.size() - 1)) != null) {
			byteBuffer.put(val);
		} 
    	
    	byteBuffer.flip();
    	byte[] bytes = new byte[byteBuffer.limit()];
    	byteBuffer.get(bytes);
    	
    	return bytes;
    }
    

  
    public static void main(String[] args) {  
        // Demo: replaces ",." with "|" in "a,.b,.c,." and prints "a|b|c|".
        BytesSplitter bytesSplitter = new BytesSplitter();
        
        byte[] delimiterFrom = ",.".getBytes();
        byte[] delimiterTo = "|".getBytes();

        byte[] array = "a,.b,.c,.".getBytes();
        
        byte[] arr1 = bytesSplitter.replace(array, delimiterFrom, delimiterTo);
        
        System.out.println(new String(arr1));
        
    }
  
}
