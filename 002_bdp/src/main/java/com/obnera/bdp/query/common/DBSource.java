/*
 * Base class for pooled JDBC access. Each subclass passes the name of a properties file, and the
 * constructor builds a DBCP pool from it. update, updateBatch and query each borrow one
 * connection, bind their parameters, run one statement and release everything through closeAll in
 * a finally block. Value parameters are bound by position from 1: a null value becomes SQL NULL
 * typed NUMERIC or VARCHAR, a NUMBER value is bound as a long and any other value as a string.
 */
package com.obnera.bdp.query.common;

import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.CommonConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DBSource {

	private static final Log log = LogFactory.getLog(DBSource.class);

	public static final String DB_1_CONF_NAME = "db_1.properties";
	public static final String DB_2_CONF_NAME = "db_2.properties";
	
	private DataSource dataSource;

	/**
	 * A failure to read the properties or build the pool is logged and rethrown unchecked, so no
	 * instance can exist without a pool.
	 */
	protected DBSource(String dbPropertiesName) {
		try {
			Properties dbProperties = CommonConfig.getProperties(dbPropertiesName);
			this.dataSource = BasicDataSourceFactory.createDataSource(dbProperties);
		} catch (Exception e) {
			log.error("初始化连接池失败：" + e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes in the reverse of opening order: result set, then statement, then connection. Each
	 * close is guarded on its own, so one failure does not skip the others, and errors are only
	 * logged. Closing a DBCP pooled connection returns it to the pool.
	 */
	public void closeAll(Connection con, PreparedStatement ps, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				log.error("rs关闭出错：", e);
			}
		}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				log.error("ps关闭出错：", e);
			}
		}
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				log.error("关闭数据库连接失败：" + e);
			}
		}
	}

	public int update(String sql, Value<?>... pras) throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int resu = 0;
		try {
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql);
			for (int i = 0; i < pras.length; i++) {
				Value<?> value = pras[i];
				if (value.isNull()) {
					// A null parameter needs an explicit SQL type, and that type follows the
					// Value's declared kind.
					ps.setNull(i + 1, value.getType() == Value.TYPE.NUMBER ? java.sql.Types.NUMERIC : java.sql.Types.VARCHAR);
				} else if (value.getType() == Value.TYPE.NUMBER) {
					// The cast requires a NUMBER value to hold a Long; an Integer would throw
					// ClassCastException.
					ps.setLong(i + 1, (Long) value.getValue());
				} else {
					ps.setString(i + 1, (String) value.getValue());
				}
			}
			resu = ps.executeUpdate();
			return resu;
		} finally {
			this.closeAll(con, ps, rs);
		}
	}
	
	/**
	 * Each array in values is one row of parameters, bound from index 1 and added to a single
	 * batch that is executed once. For example, three rows of two values run sql three times in
	 * one batch. Commit behaviour is whatever the pooled connection's default is, since nothing
	 * here sets it.
	 */
	public void updateBatch(String sql, List<Value<?>[]> values) throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql);
			for (Value<?>[] line : values) {
				int index = 0;
				for (Value<?> value : line) {
					index ++;
					if (value.isNull()) {
						ps.setNull(index, value.getType() == Value.TYPE.NUMBER ? java.sql.Types.NUMERIC : java.sql.Types.VARCHAR);
					} else if (value.getType() == Value.TYPE.NUMBER) {
						ps.setLong(index, (Long) value.getValue());
					} else {
						ps.setString(index, (String) value.getValue());
					}
				}
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			this.closeAll(con, ps, rs);
		}
	}

	/**
	 * Returns the getCol column of every result row, in result order; an empty result gives an
	 * empty list. A null pras binds nothing, so a statement without placeholders can be run.
	 */
	public List<String> query(String sql, String getCol, Value<?>... pras) throws Exception {
		List<String> list = new ArrayList<String>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql);
			
			if (pras != null) {
				for (int i = 0; i < pras.length; i++) {
					Value<?> value = pras[i];
					if (value.isNull()) {
						ps.setNull(i + 1, value.getType() == Value.TYPE.NUMBER ? java.sql.Types.NUMERIC : java.sql.Types.VARCHAR);
					} else if (value.getType() == Value.TYPE.NUMBER) {
						ps.setLong(i + 1, (Long) value.getValue());
					} else {
						ps.setString(i + 1, (String) value.getValue());
					}
				}
			}
			
			rs = ps.executeQuery();
			while (rs.next()) {
				// The column is read by its label, and a SQL NULL becomes a null entry in the
				// list.
				String val = rs.getString(getCol);
				list.add(val);
			}
			return list;
		} finally {
			this.closeAll(con, ps, rs);
		}
	}
}
