/*
 * A record field chosen by column name, read from either an HFile row or a Parquet row, and
 * carried between MapReduce tasks through write and readFields.
 */
package com.obnera.bdp.common.model.mr;

import com.obnera.bdp.common.inputformat.hfile.HFileResult;
import com.obnera.bdp.common.inputformat.parquet.ParquetResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;

/**
 * A FieldKey whose value is the row column of that name.
 */
public class TabField implements FieldKey{

	private String name;
	/**
	 * -1 marks a field that is not a partition column.
	 */
	private int partitionIndex = -1;

	/**
	 * Required for reflective creation during deserialization.
	 */
	public TabField() {}

	public TabField(String name, int partitionIndex) {
		this.name = name;
		this.partitionIndex = partitionIndex;
	}

	@Override
	public String getValue(HFileResult rowvalue) {
		return rowvalue.get(name);
	}

	@Override
	public String getValue(ParquetResult rowvalue) {
		// The column name is matched ignoring case, and the result is null when the file has no
		// such column or the row has no value for it.
		return rowvalue.getString(name);
	}

	@Override
	public Set<String> getValueEnum() {
		return null;
	}

	@Override
	public int getPartitionIndex() {
		return partitionIndex;
	}

	@Override
	public void setPartitionIndex(int partitionIndex) {
		this.partitionIndex = partitionIndex;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		// The order must match readFields: the name as modified UTF-8, then the index; writeUTF
		// throws on a null name.
		output.writeUTF(name);
		output.writeInt(partitionIndex);
	}

	@Override
	public void readFields(DataInput input) throws IOException {
		// Reads the values back in the same order that write emitted them.
		name = input.readUTF();
		partitionIndex = input.readInt();
	}

	@Override
	public int compareTo(FieldKey o) {
		return 0;
	}

	/**
	 * Only the name counts for hashing and equality, not partitionIndex.
	 */
	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check, so an instance of a subclass never equals a TabField.
		if (getClass() != obj.getClass())
			return false;
		TabField other = (TabField) obj;
		if (name == null) {
			return other.name == null;
		}
		return name.equals(other.name);
	}

	@Override
	public String toString() {
		return "tabfield:" + name;
	}

}
