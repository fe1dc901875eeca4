/*
 * Splits one delimited byte line by finding a multi-byte separator with indexofBytes. The variants
 * differ only in output: a String array, a map of type-decoded values keyed by FieldConfig control
 * name, a map of strings or byte copies keyed by header, or filled HCellField objects. All use one
 * loop where fields take positions by count, an empty field is skipped but still uses a position,
 * and text after the last separator fills the next position.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.config.FieldConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.filter.HCellField;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 文本行解析
 */
public class LineParser {

	public static String[] splitLine(byte[] b, int fieldSize, byte[] fieldSep) throws Exception{
		return splitLine(b, 0, b.length, fieldSize, fieldSep);
	}
	
	public static String[] splitLine(byte[] b, int start, int end,int fieldSize, byte[] fieldSep, String charset) throws Exception{
		String[] fields = new String[fieldSize];
		int count = 0;
		int offset = start;
		int index = -1;
		// For example, with separator "," and fieldSize 3, "a,,c" puts "a" in slot 0, leaves slot
		// 1 null for the empty field, and puts "c" in slot 2. Once count reaches fieldSize, the
		// rest of the line is dropped.
		while((index = indexofBytes(b, offset, end, fieldSep)) != -1){
			if (index > offset){
				fields[count] = new String(b, offset, index - offset, charset);
			}
			offset = index + fieldSep.length;
			
			count++;
			if (count == fieldSize){
				break;
			}
		}
		
		// Nothing is stored when the line ends with a separator, because offset then equals end.
		if (offset < end && count < fieldSize){
			fields[count] = new String(b, offset, end - offset, charset);
		}
		
		return fields;
	}
	
	public static String[] splitLine(byte[] b, int start, int end,int fieldSize, byte[] fieldSep) throws Exception{
		return splitLine(b,start,end,fieldSize,fieldSep,"utf-8");
	}
	
	public static int indexofBytes(byte[] source, int start, int end, byte[] b) {
		// Caps the scan so that source[start+j] never reads past the array. The end bounds only
		// where a match may start, so a match starting before end can run past it. An empty
		// pattern is never found, since the inner loop never runs.
		end = end < (source.length - b.length + 1) ? end : (source.length - b.length + 1);
	    for(; start < end; ++start){
	    	for(int j = 0; j < b.length; ++j){
	    		if(source[start+j] != b[j]){
	    			break;
	    		}
	    		
	    		if(j == b.length - 1){
	    			return start;
	    		}
	    	}
	    }
	    
	    return -1;
	}
	
	public static Map<String, String> splitLine(byte[] b, List<FieldConfig> fieldSchema, byte[] fieldSep) throws Exception {
		Map<String, String> valueMap = new HashMap<String, String>();
		return splitLine(b, 0, fieldSchema, fieldSep, valueMap);
	}
	
	public static Map<String, String> splitLine(byte[] b, int offset, List<FieldConfig> fieldSchema, byte[] fieldSep) throws Exception {
		Map<String, String> valueMap = new HashMap<String, String>();
		return splitLine(b, offset, fieldSchema, fieldSep, valueMap);
	}
	
	/**
	 * Each value is decoded by its field's type with the given charset. Keys of empty fields are
	 * left out, so a map passed in keeps any earlier value under such a key.
	 */
	public static Map<String, String> splitLine(byte[] b, int offset, List<FieldConfig> fieldSchema, byte[] fieldSep, Map<String, String> valueMap,String charset) throws Exception {
		int count = 0;
		int end = b.length;
		int index = -1;
		while((index = indexofBytes(b, offset, end, fieldSep)) != -1){
			FieldConfig field = null;
			if (index > offset){
				field = fieldSchema.get(count);
				valueMap.put(field.getCtlName(), field.getType().decode(b, offset, index - offset, charset));
			}
			offset = index + fieldSep.length;
			
			count++;
			if (count == fieldSchema.size()){
				break;
			}
		}
		
		if (offset < end && count < fieldSchema.size()){
			FieldConfig field = fieldSchema.get(count);
			valueMap.put(field.getCtlName(), field.getType().decode(b, offset, end - offset, charset));
		}
		return valueMap;
	}
	
	public static Map<String, String> splitLine(byte[] b, int offset, List<FieldConfig> fieldSchema, byte[] fieldSep, Map<String, String> valueMap) throws Exception {
		return splitLine(b, offset, fieldSchema, fieldSep, valueMap, "utf-8");
	}
	
	public static Map<String, String> splitColumns(byte[] b, List<String> heads, byte[] fieldSep) {
		Map<String, String> valueMap = new HashMap<String, String>();
		return splitColumns(b, 0, heads, fieldSep, valueMap);
	}
	
	public static Map<String, String> splitColumns(byte[] b, List<String> heads, byte[] fieldSep, Map<String, String> valueMap) {
		return splitColumns(b, 0, heads, fieldSep, valueMap);
	}
	
	public static Map<String, String> splitColumns(byte[] b, int offset, List<String> heads, byte[] fieldSep) {
		Map<String, String> valueMap = new HashMap<String, String>();
		return splitColumns(b, offset, heads, fieldSep, valueMap);
	}
	
	public static Map<String, String> splitColumns(byte[] b, int offset, List<String> heads, byte[] fieldSep, Map<String, String> valueMap) {
		int count = 0;
		int end = b.length;
		int index = -1;
		while((index = indexofBytes(b, offset, end, fieldSep)) != -1){
			if (index > offset){
				// No charset is given here, so the platform default applies, unlike the UTF-8
				// default of splitLine.
				valueMap.put(heads.get(count), new String(b, offset, index - offset));
			}
			offset = index + fieldSep.length;
			
			count++;
			if (count == heads.size()){
				break;
			}
		}
		
		if (offset < end && count < heads.size()){
			valueMap.put(heads.get(count), new String(b, offset, end - offset));
		}
		return valueMap;
	}

	public static Map<String, byte[]> splitColumnsBytes(byte[] b, int offset, List<String> heads, byte[] fieldSep,Map<String, byte[]> valueMap) {
		int count = 0;
		int end = b.length;
		int index = -1;
		while((index = indexofBytes(b, offset, end, fieldSep)) != -1){
			if (index > offset){
				// Bytes.copy gives each value its own array, so the map does not share the line
				// buffer.
				valueMap.put(heads.get(count), Bytes.copy(b, offset, index - offset));
			}
			offset = index + fieldSep.length;
			
			count++;
			if (count == heads.size()){
				break;
			}
		}
		
		if (offset < end && count < heads.size()){
			valueMap.put(heads.get(count), Bytes.copy(b, offset, end - offset));
		}
		return valueMap;
	}

	public static Map<String, HCellField> splitFields(byte[] b, int offset, List<HCellField> fields, byte[] fieldSep, Map<String, HCellField> valueMap) {
		int count = 0;
		int end = b.length;
		int index = -1;
		while((index = indexofBytes(b, offset, end, fieldSep)) != -1){
			if (index > offset){
				HCellField field = fields.get(count);
				// The value is set on the HCellField object from the list itself, so another call
				// with the same list overwrites it. That also changes entries already in earlier
				// returned maps, which are keyed by column.
				field.setValue(Bytes.copy(b, offset, index - offset));
				valueMap.put(field.getColumn(), field);
			}
			offset = index + fieldSep.length;
			
			count++;
			if (count == fields.size()){
				break;
			}
		}
		
		if (offset < end && count < fields.size()){
			HCellField field = fields.get(count);
			field.setValue(Bytes.copy(b, offset, end - offset));
			valueMap.put(field.getColumn(), field);
		}
		
		return valueMap;
	}
	
	public static void main(String[] args) {
	}
}
