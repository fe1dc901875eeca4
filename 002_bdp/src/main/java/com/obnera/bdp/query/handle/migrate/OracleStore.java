package com.obnera.bdp.query.handle.migrate;

import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.FieldConfig;
import com.obnera.bdp.query.common.FirstDBSource;

import java.util.Collection;
import java.util.List;

/**
 * Stores exported rows in the export database (FirstDBSource). The INSERT names the fields in
 * the order given (TASKID first, as MigrateTransfer attaches it) and takes every value as a
 * parameter.
 */
public class OracleStore extends DBStore {

	@Override
	public String buildInsertSql(String tableName, Collection<FieldConfig> fields) {
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (FieldConfig field : fields) {
			if (columns.length() > 0) {
				columns.append(',');
				marks.append(',');
			}
			columns.append(field.getCtlName());
			marks.append('?');
		}
		return new StringBuilder("INSERT INTO ").append(tableName).append(" (").append(columns)
				.append(") VALUES (").append(marks).append(")").toString();
	}

	/**
	 * @param sql the INSERT built by buildInsertSql
	 */
	@Override
	public void store(String sql, List<Value<?>[]> rowDatas) throws Exception {
		FirstDBSource.getInstance().updateBatch(sql, rowDatas);
	}
}
