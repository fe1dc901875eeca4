/*
 * Abstract contract for writing migrated rows into a database table, with one method that builds
 * an insert statement from field configs and one that stores batches of value rows.
 */
package com.obnera.bdp.query.handle.migrate;

import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.FieldConfig;

import java.util.Collection;
import java.util.List;

public abstract class DBStore {
	
	public abstract String buildInsertSql(String tableName, Collection<FieldConfig> fields);
	
	public abstract void store(String dbtable, List<Value<?>[]> rowDatas) throws Exception;

}
