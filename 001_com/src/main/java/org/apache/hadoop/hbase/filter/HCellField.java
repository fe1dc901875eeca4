package org.apache.hadoop.hbase.filter;

import com.obnera.bdp.common.config.FieldType;

/**
 * One named, typed field of the record held in a cell. The value is the raw field bytes, set for
 * each row by LineParser.splitFields.
 */
public class HCellField {
    private String column;
    private FieldType type;
    private byte[] value;

    public HCellField(String column, FieldType type) {
        this.column = column;
        this.type = type;
    }

    public String getColumn() {
        return column;
    }

    public FieldType getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
