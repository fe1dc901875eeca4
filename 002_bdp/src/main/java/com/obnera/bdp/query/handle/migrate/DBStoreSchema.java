/*
 * Loads the migration target database schema once, at class initialisation, and exposes it through
 * static lookups keyed by table code. The table name properties file maps business table names,
 * which are turned into codes through BizTable, onto the physical table names. The field
 * configuration comes from the same namespace. MigrateTracker uses the full set of table names to
 * delete task rows.
 */
package com.obnera.bdp.query.handle.migrate;

import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.config.FieldConfig;
import com.obnera.bdp.common.control.BizTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBStoreSchema {

	private static final Log log = LogFactory.getLog(DBStoreSchema.class);
	
	public static final String MIGRATE_DB_CONF_NAMESPACE = "migrate/db/";
	public static final String MIGRATE_DB_TABLE_NAME_CONF_NAME = "tableName.properties";

	private static final Map<String, String> tablenameMap;
	private static final Map<String, Map<String, FieldConfig>> fieldContext;
	
	/**
	 * Fixed list of codes, set independently of the codes loaded from the properties file.
	 */
	private static final String[] tableCodes;

	static {
		// Any failure here is rethrown unchecked, so class initialisation fails and no lookup in
		// this class can be used.
		try {
			tablenameMap = getDBTableNameProperties();
			fieldContext = CommonConfig.getFieldProperties(MIGRATE_DB_CONF_NAMESPACE);
			tableCodes = "19,21,23,25,27,29,31,33,35,37,39".split(",");
			log.info("*********DBStoreSchema init");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	private static Map<String, String> getDBTableNameProperties() throws Exception {

		Properties properties = CommonConfig.getProperties(MIGRATE_DB_CONF_NAMESPACE + MIGRATE_DB_TABLE_NAME_CONF_NAME);
		Map<String, String> tablenameMap = new HashMap<>();
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			
			// Property keys are business table names, and an unknown name aborts the whole load
			// instead of being skipped.
			String tabCode=BizTable.getCodeByName(entry.getKey().toString());
			if(tabCode==null) {
				throw new Exception("不存在表"+entry.getKey());
			}			
			tablenameMap.put(tabCode, entry.getValue().toString());
		}
		return tablenameMap;

	}

	public static String[] getDBTableCodes() {
		return tableCodes;
	}
	public static String getDBTableName(String tabCode) {
		return tablenameMap.get(tabCode);
	}
	
	/**
	 * Returns the map's values view, not a copy, one physical table name per configured code.
	 */
	public static Collection<String> getDBTableNameAll() {
		return tablenameMap.values();
	}
	/**
	 * The code must have an entry in the field configuration, because the outer lookup result is
	 * dereferenced without a null check.
	 */
	public static FieldConfig getDBField(String tabCode, String field) {
		return fieldContext.get(tabCode).get(field);
	}

	public static Map<String, FieldConfig> getDBFieldList(String tabCode) {
		return fieldContext.get(tabCode);
	}
}
