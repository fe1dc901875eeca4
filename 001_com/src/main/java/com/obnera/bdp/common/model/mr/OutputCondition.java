package com.obnera.bdp.common.model.mr;

import com.obnera.bdp.common.inputformat.hfile.HFileResult;
import com.obnera.bdp.common.inputformat.parquet.ParquetResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.WritableComparable;

/**
 * Output rule that tests a row against several condition groups and, on the first group that
 * passes, writes partition values into the output key. Each unit is an AND of field conditions and
 * the units form an OR, tried in list order. The HFile match also requires the row's version time
 * to fall inside the unit's time range, which the Parquet match does not check. partFieldArr and
 * partNum travel with the units through write and readFields, which must keep the same order.
 */
public class OutputCondition implements WritableComparable<OutputCondition> {

	//	（a & b & c） | （b & c）
	public List<OutputConditionUnit> units;
	//文件夹分级字段
	public List<FieldKey> partFieldArr;
	//批量写入文件时，每个文件夹创建文件的个数
	public int partNum;
	
	public List<OutputConditionUnit> getUnits() {
		return units;
	}

	public void setUnits(List<OutputConditionUnit> units) {
		this.units = units;
	}
	
	public List<FieldKey> getPartFieldArr() {
		return partFieldArr;
	}

	public void setPartFieldArr(List<FieldKey> partFieldArr) {
		this.partFieldArr = partFieldArr;
	}

	public int getPartNum() {
		return partNum;
	}

	public void setPartNum(int partNum) {
		this.partNum = partNum;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		// units and partFieldArr must be non-null here; each part field is preceded by its class
		// name so that readFields can recreate it.
		output.writeInt(units.size());
		for (OutputConditionUnit unit : units) {
			unit.write(output);
		}
		
		output.writeInt(partFieldArr.size());
		for (FieldKey partField : partFieldArr) {
			output.writeUTF(partField.getClass().getName());
			partField.write(output);
		}
		
		output.writeInt(partNum);
	}

	@Override
	public void readFields(DataInput input) throws IOException {
		int unitSize = input.readInt();
		units = new ArrayList<OutputConditionUnit>(unitSize);
		for (int i = 0; i < unitSize; i++) {
			OutputConditionUnit unit = new OutputConditionUnit();
			unit.readFields(input);
			units.add(unit);
		}
		
		int partFieldSize = input.readInt();
		partFieldArr = new ArrayList<FieldKey>(partFieldSize);
		for (int i = 0; i < partFieldSize; i++) {
			String clazzName = input.readUTF();
			FieldKey partField = null;
			try {
				// Reflection failures, such as an unknown class or one with no public no-argument
				// constructor, surface as IOException.
				partField = (FieldKey) Class.forName(clazzName).newInstance(); 
			} catch (Exception e) {
				throw new IOException(e);
			}
			partField.readFields(input);
			partFieldArr.add(partField);
		}
		
		partNum = input.readInt();
	}

	@Override
	public int compareTo(OutputCondition o) {
		return 0;
	}
	
	public boolean match(ImmutableBytesWritable rowkey, HFileResult rowvalue, OutputKey outputKey){
		// Defaults ignoreNull to false, so a missing extra partition value rejects the unit.
		return match(rowkey, rowvalue, outputKey, false);
	}
	
	/**
	 * match满足就true；不满足就false。同时设置outputkey的partition参数
	 * @param rowkey
	 * @param rowvalue
	 * @param outputKey 输出key，设置其分区实际值列表
	 * @param ignoreNull 条件判断是否忽略空值
	 * @return
	 */
	public boolean match(ImmutableBytesWritable rowkey, HFileResult rowvalue, OutputKey outputKey, boolean ignoreNull){
		
		forP: for (OutputConditionUnit unit : units) {
			// A unit outside its time range is skipped without touching outputKey.
			if(!rowvalue.getRowVersion().between(rowkey.get(), rowkey.getOffset(),
					unit.timeRange)) continue;
			
			Iterator<Map.Entry<FieldKey, ValueCondition>> iter = unit.kvPairs.entrySet().iterator();
			String value = null;
			int partIndex=0;
			while (iter.hasNext()) {
				Map.Entry<FieldKey, ValueCondition> entry = iter.next();
				value = entry.getKey().getValue(rowvalue);
				
				// One failing pair abandons the whole unit; partition values it already wrote stay
				// in outputKey and are replaced only where a later unit writes the same slots.
				if(!entry.getValue().match(value)) continue forP;
				//将符合条件的值作为分区值
				if((partIndex=entry.getKey().getPartitionIndex()) >=0
						&& value != null){
					// List.set needs the partition list to be sized past partIndex already, or it
					// throws IndexOutOfBoundsException; a negative index marks a field that is not
					// a partition column.
					outputKey.getPartitionColumnArr().set(partIndex, value);
				}
			}
			
			for (int i = 0; i < unit.otherPartFieldArr.size(); i++) {
				FieldKey partField = unit.otherPartFieldArr.get(i);
				value = partField.getValue(rowvalue);
				// A null extra field value rejects the unit unless ignoreNull is set, in which
				// case an empty string is written instead.
				if(value == null){
					if(ignoreNull){
						value = "";
					}else{
						continue forP;
					}
				}
				
				// There is no index check here, so each extra field needs a valid partition index.
				outputKey.getPartitionColumnArr().set(partField.getPartitionIndex(), value);
			}
			
			//所有条件都满足
			return true;
		}
		
		//所有条件组合都不满足
		return false;
	}
	
	/**
	 * Parquet 版本
	 * @param rowkey
	 * @param rowvalue
	 * @param outputKey
	 * @return
	 */
	public boolean match(NullWritable rowkey, ParquetResult rowvalue, OutputKey outputKey){
		return match(rowkey, rowvalue, outputKey, false);
	}
	
	/**
	 * match满足就true；不满足就false。同时设置outputkey的partition参数
	 * @param rowkey
	 * @param rowvalue
	 * @param outputKey 输出key，设置其分区实际值列表
	 * @param ignoreNull 条件判断是否忽略空值
	 * @return
	 */
	public boolean match(NullWritable rowkey, ParquetResult rowvalue, OutputKey outputKey, boolean ignoreNull){
		
		// Follows the same steps as the HFile match minus the time-range test, so every unit is
		// considered regardless of time.
		forP: for (OutputConditionUnit unit : units) {
			
			Iterator<Map.Entry<FieldKey, ValueCondition>> iter = unit.kvPairs.entrySet().iterator();
			String value = null;
			int partIndex=0;
			while (iter.hasNext()) {
				Map.Entry<FieldKey, ValueCondition> entry = iter.next();
				value = entry.getKey().getValue(rowvalue);
				
				if(!entry.getValue().match(value)) continue forP;
				//将符合条件的值作为分区值
				if((partIndex=entry.getKey().getPartitionIndex()) >=0
						&& value != null){
					outputKey.getPartitionColumnArr().set(partIndex, value);
				}
			}
			
			for (int i = 0; i < unit.otherPartFieldArr.size(); i++) {
				FieldKey partField = unit.otherPartFieldArr.get(i);
				value = partField.getValue(rowvalue);
				if(value == null){
					if(ignoreNull){
						value = "";
					}else{
						continue forP;
					}
				}
				
				outputKey.getPartitionColumnArr().set(partField.getPartitionIndex(), value);
			}
			
			//所有条件都满足
			return true;
		}
		
		//所有条件组合都不满足
		return false;
	}

	
}
