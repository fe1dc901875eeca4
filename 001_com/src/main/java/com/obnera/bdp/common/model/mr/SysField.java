package com.obnera.bdp.common.model.mr;

import com.obnera.bdp.common.inputformat.hfile.HFileResult;
import com.obnera.bdp.common.inputformat.parquet.ParquetResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;

/**
 * Field key for a built-in row attribute that delegates value lookup and value enumeration to its
 * SysFieldEnum constant. It serializes as the constant's name followed by the partition index, and
 * its public no-argument constructor lets readers recreate it by class name before calling
 * readFields.
 */
public class SysField implements FieldKey{

	private SysFieldEnum sysFieldEnum;
	/**
	 * Defaults to -1, which matching of condition pairs treats as not a partition column.
	 */
	private int partitionIndex = -1;
	
	public SysField() {}

	public SysField(SysFieldEnum sysFieldEnum, int partitionIndex) {
		this.sysFieldEnum = sysFieldEnum;
		this.partitionIndex = partitionIndex;
	}
	
	@Override
	public String getValue(HFileResult rowvalue) {
		return sysFieldEnum.getValue(rowvalue);
	}

	@Override
	public String getValue(ParquetResult rowvalue) {
		return sysFieldEnum.getValue(rowvalue);
	}

	@Override
	public Set<String> getValueEnum() {
		return sysFieldEnum.getValueEnum();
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
		output.writeUTF(sysFieldEnum.name());
		output.writeInt(partitionIndex);
	}

	@Override
	public void readFields(DataInput input) throws IOException {
		// An unknown constant name makes valueOf throw IllegalArgumentException.
		sysFieldEnum = SysFieldEnum.valueOf(input.readUTF());
		partitionIndex = input.readInt();
	}

	@Override
	public int compareTo(FieldKey o) {
		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((sysFieldEnum == null) ? 0 : sysFieldEnum.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SysField other = (SysField) obj;
		if (sysFieldEnum != other.sysFieldEnum)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "sysfield:" + sysFieldEnum.name();
	}

}
