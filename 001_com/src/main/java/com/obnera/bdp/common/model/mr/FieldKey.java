package com.obnera.bdp.common.model.mr;

import com.obnera.bdp.common.inputformat.hfile.HFileResult;
import com.obnera.bdp.common.inputformat.parquet.ParquetResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;

import org.apache.hadoop.io.WritableComparable;

/**
 * Field that reads a string value from an HFile or Parquet row and carries the slot it fills in an
 * output key's partition list. Because it is Writable, readers rebuild an implementation by its
 * class name through a no-argument constructor and then call readFields.
 */
public interface FieldKey extends WritableComparable<FieldKey>{

	String getValue(HFileResult rowvalue);
	
	String getValue(ParquetResult rowvalue);
	
	Set<String> getValueEnum();

	int getPartitionIndex();

	void setPartitionIndex(int partitionIndex);

	void write(DataOutput output) throws IOException;

	void readFields(DataInput input) throws IOException;

	int compareTo(FieldKey o);

	int hashCode();

	boolean equals(Object obj);

	String toString();

}
