/*
 * Map output key made of two string lists: the partition columns (columnArr1) and the attachment
 * columns (columnArr2, which holds the MSISDN in AggMapper). The lists are serialized as a count
 * followed by UTF strings, first list then second. Sorting and grouping use only columnArr1.
 * exportCondition is never serialized, so a key read back from the shuffle has it unset unless the
 * reader set it.
 */
package com.obnera.bdp.backend.phone.job;

import com.obnera.bdp.common.model.mr.OutputCondition;
import com.obnera.bdp.common.model.mr.OutputKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.WritableComparable;

/**
 * 手机号码复合key
 *
 */
public class AggKey implements WritableComparable<AggKey>, OutputKey {

    private List<String> columnArr1;
    private List<String> columnArr2;
    private OutputCondition exportCondition;


	@Override
    public void readFields(DataInput input) throws IOException {
        int size = input.readInt();
        columnArr1 = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            columnArr1.add(input.readUTF());
        }

        size = input.readInt();
        columnArr2 = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            columnArr2.add(input.readUTF());
        }

    }

	@Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(columnArr1.size());
        for (String column : columnArr1) {
            // writeUTF throws if a string's modified UTF-8 form exceeds 65535 bytes.
            output.writeUTF(column);
        }

        output.writeInt(columnArr2.size());
        for (String column : columnArr2) {
            output.writeUTF(column);
        }
    }


	@Override
    public int compareTo(AggKey o) {
        int v = 0;
        for (int i = 0; i < columnArr1.size(); i++) {
	        if ((v = columnArr1.get(i).compareTo(o.columnArr1.get(i))) != 0) {
		        return v;
	        }
        }
        return v;
    }

    public List<String> getColumnArr1() {
        return columnArr1;
    }

    public void setColumnArr1(List<String> columnArr1) {
        this.columnArr1 = columnArr1;
    }

    public List<String> getColumnArr2() {
        return columnArr2;
    }

    public void setColumnArr2(List<String> columnArr2) {
        this.columnArr2 = columnArr2;
    }

    /**
     * Pre-fills both lists with empty strings because AggMapper writes into them with set(index),
     * which needs existing elements.
     */
    public void init(int partFieldSize, int attachFieldSize) {
        this.columnArr1 = new ArrayList<String>(partFieldSize);
        for (int i = 0; i < partFieldSize; i++) {
            this.columnArr1.add("");
        }

        this.columnArr2 = new ArrayList<String>(attachFieldSize);
        for (int i = 0; i < attachFieldSize; i++) {
            this.columnArr2.add("");
        }
    }

    public OutputCondition getExportCondition() {
        return exportCondition;
    }

    public void setExportCondition(OutputCondition exportCondition) {
        this.exportCondition = exportCondition;
    }

    @Override
    public List<String> getPartitionColumnArr() {
            return columnArr1;
    }

	@Override
    public List<String> getAttachmentColumnArr() {
        return columnArr2;
    }
}
