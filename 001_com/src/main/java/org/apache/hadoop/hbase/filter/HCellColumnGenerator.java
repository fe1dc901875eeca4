/*
 * Builds a map of named fields from one cell's value: an offset worked out from the value's first
 * byte is passed, with a copy of the value, to LineParser.splitFields, which fills the returned
 * map.
 */
package org.apache.hadoop.hbase.filter;

import com.obnera.bdp.common.control.LineParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;

public class HCellColumnGenerator {

    
    public static Map<String, HCellField> createRecordMap(Cell kv, List<HCellField> fields, byte[] fieldSep, int rowLength) {
        int recordOffset = getRecordOffset(kv.getValueArray(), kv.getValueOffset(), rowLength);
        Map<String, HCellField> recordMap = new HashMap<>();
        LineParser.splitFields(CellUtil.cloneValue(kv), recordOffset, fields, fieldSep, recordMap);
        return recordMap;
    }

    public static int getRecordOffset(byte[] valueArray, int valueOffset, int rowLength) {
        // Example: rowLength 10 with a first value byte of 2 gives offset 21; Java bytes are
        // signed.
        return rowLength * valueArray[valueOffset] + 1;
    }

}
