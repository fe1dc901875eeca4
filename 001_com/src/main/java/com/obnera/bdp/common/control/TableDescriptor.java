/*
 * Hadoop Writable pairing column headers with field separator bytes. It is serialized as the
 * header count, each header in modified UTF-8, then the separator length and bytes, and readFields
 * reads them back in that same order.
 */
package com.obnera.bdp.common.control;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.WritableComparable;

/**
 * 表头与分隔符描述
 */
public class TableDescriptor implements WritableComparable<TableDescriptor>{
	private List<String> heads;
	private byte[] fieldSep;
	
	@Override
	public void write(DataOutput output) throws IOException {
		// Both fields must be set before writing, because a null list or array throws here.
		output.writeInt(heads.size());
		for (String head:heads){
			output.writeUTF(head);
		}
		
		output.writeInt(fieldSep.length);
		output.write(fieldSep);
	}

	@Override
	public void readFields(DataInput input) throws IOException {
		int headSize = input.readInt();
		heads = new ArrayList<String>(headSize);
		for (int i = 0; i < headSize; i++){
			heads.add(input.readUTF());
		}
		
		int byLen = input.readInt();
		fieldSep = new byte[byLen];
		for (int i = 0; i < byLen; i++){
			fieldSep[i] = input.readByte();
		}
	}
	
	@Override
	public int compareTo(TableDescriptor o) {
		// Every pair of instances compares as equal.
		return 0;
	}
	
	public List<String> getHeads() {
		return heads;
	}
	
	public void setHeads(List<String> heads) {
		this.heads = heads;
	}
	
	public byte[] getFieldSep() {
		return fieldSep;
	}
	
	public void setFieldSep(byte[] fieldSep) {
		this.fieldSep = fieldSep;
	}
}
