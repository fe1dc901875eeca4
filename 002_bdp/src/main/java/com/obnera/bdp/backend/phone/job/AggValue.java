/*
 * A Hadoop Writable that carries a list of attachment strings and a list of long aggregates
 * between map, combine and reduce. write emits each list as an int count followed by its elements,
 * and readFields reads them back in that order.
 */
package com.obnera.bdp.backend.phone.job;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.WritableComparable;

public class AggValue implements WritableComparable<AggValue> {
    private List<String> attArr;  //附加字段
    private List<Long> aggArr;  //聚合字段

    //反序列化时，序列化的顺序和反序列化的顺序应该一致
    @Override
    public void readFields(DataInput input) throws IOException {
        int size = input.readInt();
        // readFields allocates new lists on each call, so a list taken earlier through a getter is
        // not changed when Hadoop reuses this object for the next record.
        attArr = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) attArr.add(input.readUTF());

        size = input.readInt();
        aggArr = new ArrayList<Long>(size);
        for (int i = 0; i < size; i++) aggArr.add(input.readLong());
    }

    //序列化，顺序与readFields一致
    @Override
    public void write(DataOutput output) throws IOException {
        // Both lists must first be set by init, a setter or readFields, and writeUTF rejects
        // strings whose modified UTF-8 form exceeds 65535 bytes.
        output.writeInt(attArr.size());
        for (String column : attArr) output.writeUTF(column);

        output.writeInt(aggArr.size());
        for (Long column : aggArr) output.writeLong(column);
    }

    @Override
    public int compareTo(AggValue o) {
        return 0;
    }

    public List<String> getAttArr() {
        return attArr;
    }

    public void setAttArr(List<String> attArr) {
        this.attArr = attArr;
    }

    public List<Long> getAggArr() {
        return aggArr;
    }

    public void setAggArr(List<Long> aggArr) {
        this.aggArr = aggArr;
    }

    /**
     * Sizes of zero or less become 1; for example, init(0, 1) yields one blank attachment and
     * aggArr [0].
     */
    public void init(int attachFieldSize, int aggFieldSize) {
        if (attachFieldSize <= 0) attachFieldSize = 1;
        attArr = new ArrayList<String>(attachFieldSize);
        for (int i = 0; i < attachFieldSize; i++) attArr.add("");

        if (aggFieldSize <= 0) aggFieldSize = 1;
        aggArr = new ArrayList<Long>(aggFieldSize);
        for (int i = 0; i < aggFieldSize; i++) aggArr.add(0L);
    }
}
