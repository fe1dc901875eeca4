package com.obnera.bdp.common.model.mr;

import com.obnera.bdp.common.control.TimeRange;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

/**
 * One AND-group of an output rule: every field condition in kvPairs must pass, the extra fields in
 * otherPartFieldArr supply further partition values, and timeRange limits which row versions
 * qualify for HFile input. OutputCondition reads these fields directly during matching and
 * serializes each unit through write and readFields.
 */
public class OutputConditionUnit implements WritableComparable<OutputConditionUnit> {

	//A & B & C
    protected FieldConditionPairs kvPairs;
	//另外指定的分区字段
	protected List<FieldKey> otherPartFieldArr;
	protected TimeRange timeRange;
	
	@Override
	public void write(DataOutput output) throws IOException {
		// Layout: the pair count, then for each pair the key class name, the key and the
		// condition; then the extra-field count with the class names and keys; then the time
		// range's original start and end as UTF strings.
		output.writeInt(kvPairs.size());
		Iterator<Map.Entry<FieldKey, ValueCondition>> iter = kvPairs.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<FieldKey, ValueCondition> entry = iter.next();
			output.writeUTF(entry.getKey().getClass().getName());
			entry.getKey().write(output);
			entry.getValue().write(output);
		}
		
		output.writeInt(otherPartFieldArr.size());
		for (FieldKey key : otherPartFieldArr) {
			output.writeUTF(key.getClass().getName());
			key.write(output);
		}
		
		// Bytes.toString decodes UTF-8, so the start and end bytes survive the round trip
		// unchanged only if they are valid UTF-8.
		output.writeUTF(Bytes.toString(timeRange.getOriginalStart()));
		output.writeUTF(Bytes.toString(timeRange.getOriginalEnd()));
	}

	@Override
	public void readFields(DataInput input) throws IOException {
		int fvSize = input.readInt();
		// Rebuilding into a FieldConditionPairs keeps the serialized order, which is the order in
		// which matching checks the pairs.
		kvPairs = new FieldConditionPairs();
		for (int n = 0; n < fvSize; n++) {
			String clazzName = input.readUTF();
			FieldKey key = null;
			try {
				key = (FieldKey) Class.forName(clazzName).newInstance(); 
			} catch (Exception e) {
				throw new IOException(e);
			}
			key.readFields(input);
			
			ValueCondition valueCondition = new ValueCondition();
			valueCondition.readFields(input);
			
			kvPairs.put(key, valueCondition);
		}
		
		int size = input.readInt();
		otherPartFieldArr = new ArrayList<FieldKey>();
		for (int n = 0; n < size; n++) {
			String clazzName = input.readUTF();
			FieldKey key = null;
			try {
				key = (FieldKey) Class.forName(clazzName).newInstance(); 
			} catch (Exception e) {
				throw new IOException(e);
			}
			key.readFields(input);
			otherPartFieldArr.add(key);
		}
		
		timeRange = new TimeRange(Bytes.toBytes(input.readUTF()), Bytes.toBytes(input.readUTF()));
	}

	@Override
	public int compareTo(OutputConditionUnit o) {
		return 0;
	}

	public FieldConditionPairs getKvPairs() {
		return kvPairs;
	}

	public void setKvPairs(FieldConditionPairs kvPairs) {
		this.kvPairs = kvPairs;
	}

	public List<FieldKey> getOtherPartFieldArr() {
		return otherPartFieldArr;
	}

	public void setOtherPartFieldArr(List<FieldKey> otherPartFieldArr) {
		this.otherPartFieldArr = otherPartFieldArr;
	}

	public TimeRange getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(TimeRange timeRange) {
		this.timeRange = timeRange;
	}
	
}
