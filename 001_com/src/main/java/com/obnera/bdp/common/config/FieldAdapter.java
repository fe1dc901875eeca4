/*
 * Loads the field configuration once, in the static block, and then serves read-only lookups from
 * it. The sources are three: a properties file that maps field names to HBase column codes,
 * per-table FieldConfig maps, and a common-field file whose comma-separated values list raw field
 * names. From these the block builds reverse maps, one global from raw name to common field and
 * one per table from each FieldConfig's other names to its key. Any exception in the block is only
 * logged, so the maps keep whatever was built before the failure and codeProperties stays null if
 * its own load failed.
 */
package com.obnera.bdp.common.config;

import com.obnera.bdp.common.control.CtlFilter;
import com.obnera.bdp.common.control.CtlMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FieldAdapter {
	private static final Logger log = Logger.getLogger(FieldAdapter.class);
	
	private static Properties codeProperties;
	/**
	 * Keyed by table code, then by field key; the empty default is still in place if the loader
	 * throws.
	 */
	private static Map<String, Map<String, FieldConfig>> fieldConfigMap = new HashMap<String, Map<String, FieldConfig>>();
	
	/** key：共性字段名称， value：原始字段名称数组 */
	private static Map<String, String[]> complexFieldAdaptMap = new HashMap<String, String[]>();
	/** key：原始字段名称，value：共性字段名称 */
	private static Map<String, String> tableFieldAdaptMap = new HashMap<String, String>();
	/** key：数据库表，value：(key：原始字段名称，value：共性字段名称) */
	private static Map<String, Map<String, String>> tableFieldAdaptMapByTab = new HashMap<String, Map<String, String>>();
	
	public static final String StartTime = "PROCEDURE_STARTTIME";
	public static final String EndTime = "PROCEDURE_ENDTIME";
	public static final String Imsi = "IMSI";
	public static final String Msisdn = "MSISDN";
	
	static {
		try {
			codeProperties = CommonConfig.getProperties("fieldCode.properties");
			
			fieldConfigMap = CommonConfig.getFieldProperties("field/");
			
			Properties commonFieldNameProperties = CommonConfig.getProperties("field/commonField.properties");
			for (Entry<Object, Object> entryField : commonFieldNameProperties.entrySet()) {
				// A value such as "A,B" gives {"A","B"}; split does not trim, so spaces around
				// commas stay in the names.
				String[] rightArr = entryField.getValue().toString().split(",");
				complexFieldAdaptMap.put(entryField.getKey().toString(), rightArr);
			}
			
			for (Entry<String, String[]> entry : complexFieldAdaptMap.entrySet()) {
				String[] fieldPair = entry.getValue();
				for (String right : fieldPair) {
					// A raw name listed under two common fields maps to whichever one the HashMap
					// visits last, and that order is not defined.
					tableFieldAdaptMap.put(right, entry.getKey());
				}
			}
			
			Map<String, String> map = null;
			String[] otherNames = null;
			for (Entry<String, Map<String, FieldConfig>> tabEntry : fieldConfigMap.entrySet()) {
				map = new HashMap<String, String>();
				for (Entry<String, FieldConfig> entry : tabEntry.getValue().entrySet()) {
					otherNames = entry.getValue().getOtherNames();
					if (otherNames == null) {
						continue;
					}
					for (String right : otherNames) {
						map.put(right, entry.getKey());
					}
				}
				// Tables without any other names get no entry, so getTableFieldByComplexField
				// falls back to the global map for them.
				if (map.isEmpty()) {
					continue;
				}
				tableFieldAdaptMapByTab.put(tabEntry.getKey(), map);
			}
			log.info("*********FieldAdapter init");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * An unknown key throws instead of returning null, so callers cannot silently store a null
	 * code.
	 */
	public static String getFieldCode(String key) throws Exception {
		String value = null;
		value = codeProperties.getProperty(key);
		if (value == null) {
			throw new Exception("缺失字段: " + key);
		}
		return value;
	}
	
	/**
	 * @param fields
	 * @return Hbase保存字段列表
	 * @throws Exception
	 */
	public static List<String> getFieldCode(List<String> fields) throws Exception {
		List<String> cellFields = new ArrayList<String>();
		
		String value = null;
		StringBuilder msg = null;
		// An unmapped field is kept under its own name, so the result has the same length and
		// order as the input. For example, ["IMSI","X"] with only IMSI mapped gives [IMSI's code,
		// "X"] and a warning naming "X".
		for (String field : fields) {
			value = codeProperties.getProperty(field);
			if (value == null) {
				if (msg == null) {
					msg = new StringBuilder();
				}
				msg.append(field).append(",");
				cellFields.add(field);
			} else {
				cellFields.add(value);
			}
		}
		
		if (msg != null && msg.length() > 0) {
			// Drops the trailing comma, so that "X,Y," is logged as "X,Y".
			msg.delete(msg.length() - 1, msg.length());
			log.warn(msg.toString());
		}
		
		return cellFields;
	}
	
	/**
	 * @param fields
	 * @return	含HBASE字段，称谓字段
	 * @throws Exception
	 */
	public static List<String> getCtlCellNameMix(List<String> fields) throws Exception {
		List<String> cellFields = new ArrayList<String>();
		
		String value = null;
		StringBuilder msg = new StringBuilder();
		// Same mapping as getFieldCode(List), except that the warning carries a prefix and the
		// builder is created up front.
		for (String field : fields) {
			value = codeProperties.getProperty(field);
			if (value == null) {
				msg.append(field).append(",");
				cellFields.add(field);
			} else {
				cellFields.add(value);
			}
		}
		
		if (msg.length() > 0) {
			String returnMsg = msg.toString();
			returnMsg = returnMsg.substring(0, returnMsg.length() - 1);
			log.warn("Hbase中没有字段: " + returnMsg);
		}
		return cellFields;
	}
	
	/**
	 * 获取字段类型，名称
	 * @param tabCode
	 * @param key
	 * @return
	 */
	public static FieldConfig getFieldType(String tabCode, String key) {
		// Throws NullPointerException when tabCode has no config; the one-argument overload
		// returns null instead.
		return fieldConfigMap.get(tabCode).get(key);
	}
	
	/**
	 * 获取接口表下所有字段配置对象
	 * @param tabCode
	 * @return
	 */
	public static Map<String, FieldConfig> getFieldType(String tabCode) {
		return fieldConfigMap.get(tabCode);
	}
	
	/**
	 * 根据共性字段更新原始字段名称
	 * @param tabCode
	 * @param recordMap
	 * @param newMap	存放新的字段，如果为null，则原地替换覆盖旧的
	 */
	public static void adaptComplexFieldValue(String tabCode, Map<String, String> recordMap, 
			Map<String, String> newMap) {
		
		// With a null newMap the aliases are written into recordMap itself. Values are always read
		// from recordMap.
		if (newMap == null) {
			newMap = recordMap;
		}
		String value = null;
		String[] fieldPair = null;
		// This first pass copies each common field's value to all its raw names, so {IMSI:"1"}
		// with IMSI=A,B adds A="1" and B="1". The second pass then copies table fields to their
		// other names and can overwrite names set here.
		for (Entry<String, String[]> entry : complexFieldAdaptMap.entrySet()) {
			if ((value = recordMap.get(entry.getKey())) != null) {
				fieldPair = entry.getValue();
				for (String right : fieldPair) {
					newMap.put(right, value);
				}
			}
		}
		
		String[] otherNames = null;
		Map<String, FieldConfig> map2 = fieldConfigMap.get(tabCode);
		if (map2 != null) {
			for (Entry<String, FieldConfig> entry : map2.entrySet()) {
				if ((value = recordMap.get(entry.getKey())) != null) {
					otherNames = entry.getValue().getOtherNames();
					if (otherNames == null) {
						continue;
					}
					for (String right : otherNames) {
						newMap.put(right, value);
					}
				}
			}
		}
	}
	
	/**
	 * 返回共性字段的原始字段
	 * @param complexField
	 * @return
	 */
	public static String getTableFieldByComplexField(String tabCode, String complexField) {
		Map<String, String> map = tableFieldAdaptMapByTab.get(tabCode);
		String field = null;
		// The table's own alias map wins; the global common-field map is used only when the table
		// has no entry or no match.
		if (map != null && (field = map.get(complexField)) != null) {
			return field;
		}
		return tableFieldAdaptMap.get(complexField);
	}
	
	/**
	 * 从HBase表检索字段中，过滤配置中discard标注的字段，其所在列不读取
	 * @param ctlMsg
	 * @return
	 */
	public static List<String> filterDiscardFields(CtlMsg ctlMsg) {
		String[] discardFields = CtlFilter.getDiscardFields(ctlMsg);
		if (discardFields != null) {
			// Works on a copy so ctlMsg.heads is not changed. remove(Object) deletes only the
			// first occurrence of each discarded name.
			List<String> columns = new ArrayList<String>(ctlMsg.heads);
			for (String f : discardFields) {
				columns.remove(f);
			}
			return columns;
		}
		// With no discard fields the caller gets the same list instance, not a copy.
		return ctlMsg.heads;
	}
	
	/**
	 * Manual check that looks up one code and runs the adaptation on an empty record.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(getFieldCode("TARGET_C_RNTI"));
		
		Map<String, String> recordMap = new HashMap<String, String>();
		adaptComplexFieldValue("41", recordMap, null);
	}
}
