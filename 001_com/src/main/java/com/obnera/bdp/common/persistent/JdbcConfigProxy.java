/*
 * Eagerly created singleton that reads metadata from the JDBC database configured in CommonEnv.
 * Construction builds a TableMapProxy and a DatabaseProxy from the same driver, URL and
 * credentials, and any failure is logged and rethrown unchecked, which surfaces when the class is
 * first initialised. getAllTableItems delegates to the table-map proxy, while getAllCtlItems runs
 * a fixed query against metadata_ctl_map and maps each row into a CtlStructure.
 */
package com.obnera.bdp.common.persistent;

import com.obnera.bdp.common.config.CommonEnv;
import com.obnera.bdp.common.jdbc.DatabaseProxy;
import com.obnera.bdp.common.jdbc.QueryAdapter;
import com.obnera.bdp.config.TableMapItem;
import com.obnera.bdp.config.TableMapProxy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcConfigProxy{

	private static final Log log = LogFactory.getLog(JdbcConfigProxy.class);
	private static final String DB_TABLE_CTL = "metadata_ctl_map";
	
	/**
	 * Built during class initialisation, so CommonEnv's JDBC settings must be populated before
	 * this class is first touched.
	 */
	private static JdbcConfigProxy instance = new JdbcConfigProxy();
	
	private TableMapProxy tabMapProxy;
	private DatabaseProxy dbProxy;
	
	private JdbcConfigProxy(){
		try {
			tabMapProxy = new TableMapProxy(CommonEnv.jdbcDriverClass, CommonEnv.jdbcDatabaseUrl, CommonEnv.jdbcDatabaseUsername, CommonEnv.jdbcDatabasePassword);
			dbProxy = DatabaseProxy.getProxy(CommonEnv.jdbcDriverClass, CommonEnv.jdbcDatabaseUrl, CommonEnv.jdbcDatabaseUsername, CommonEnv.jdbcDatabasePassword);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException(e);
		}
	}
	
	public static JdbcConfigProxy getInstance(){
		return instance;
	}
	
    public List<TableMapItem> getAllTableItems() throws Exception {
        return tabMapProxy.query();
    }
    
    /**
     * Throws when the proxy's result is null. An SQLException raised while reading rows is
     * logged and rethrown as a RuntimeException.
     */
    public List<CtlStructure> getAllCtlItems() throws Exception{
    	// The anonymous adapter pairs the SQL text with a row mapper for dbProxy.
    	QueryAdapter<CtlStructure> queryAdapter = new QueryAdapter<CtlStructure>(){
			@Override
			public String getSQL() {
				return "SELECT table_name,version,ctl_content,category,time_granularity from "+DB_TABLE_CTL;
			}
			@Override
			public List<CtlStructure> query(ResultSet rs){
            	List<CtlStructure> list = new ArrayList<CtlStructure>();
            	// A null ResultSet yields an empty list rather than null.
            	if(rs != null){
            		try {
						while(rs.next()){
							CtlStructure structure = new CtlStructure();
							structure.tableName = rs.getString("table_name");
							structure.version  = rs.getInt("version");
							int time_granularity = rs.getInt("time_granularity");
							// getInt returns 0 for SQL NULL, so a missing or zero granularity
							// becomes 5, while a stored 15 stays 15.
							structure.timeGranularity = time_granularity == 0 ? 5 : time_granularity;
							structure.content = rs.getString("ctl_content");
							list.add(structure);
						}
					} catch (SQLException e) {
						log.error(e.getMessage(),e);
						throw new RuntimeException(e);
					}
            	}
            	return list;
            }
    	};
    	List<CtlStructure> queryCtlData = dbProxy.query(queryAdapter);
    	if(queryCtlData == null){
    		throw new Exception("查询ctl失败");
    	}
		return queryCtlData;
    }
    
    /**
     * Mutable holder for one ctl row, filled field by field by the row mapper above.
     */
    public static class CtlStructure{
    	public String tableName;
    	public int version;
    	public int timeGranularity;
    	public String content;
    }
}
