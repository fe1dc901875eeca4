/*
 * Enum of query task types keyed by a string code, each supplying the settings used to build and
 * run a query. The settings cover the table list, field list, row limit, field translators, HBase
 * row schema and record filter, parallelism, business domain, and whether to log a shard. STAT and
 * XDR keep every default, while BG and SMS override some of them. The static block builds the code
 * lookup and two translator maps. One map is the standard set, and the other is used by BG, with
 * migrate variants for IMSI and MSISDN and no CELL_ID.
 */
package com.obnera.bdp.query.call;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.DomainHelper;
import com.obnera.bdp.query.condition.adapter.CellIdTranslator;
import com.obnera.bdp.query.condition.adapter.DefaultCompareTranslator;
import com.obnera.bdp.query.condition.adapter.EndTimeTranslator;
import com.obnera.bdp.query.condition.adapter.ICompareTranslator;
import com.obnera.bdp.query.condition.adapter.ImsiTranslator;
import com.obnera.bdp.query.condition.adapter.MigrateImsiTranslator;
import com.obnera.bdp.query.condition.adapter.MigrateMsisdnTranslator;
import com.obnera.bdp.query.condition.adapter.MsisdnTranslator;
import com.obnera.bdp.query.condition.adapter.StartTimeTranslator;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.handle.migrate.DBStoreSchema;
import com.obnera.bdp.query.hbase.CelldataRecordFilter;
import com.obnera.bdp.query.hbase.CelldataRowSchema;
import com.obnera.bdp.query.hbase.HRowSchema;
import com.obnera.bdp.query.hbase.HbaseCondition;
import com.obnera.bdp.query.hbase.HbaseQueryShard;
import com.obnera.bdp.query.hbase.SmdataRecordFilter;
import com.obnera.bdp.query.hbase.SmdataRowSchema;
import com.obnera.bdp.query.hbase.XdataRecordFilter;
import com.obnera.bdp.query.hbase.XdataRowSchema;
import com.obnera.bdp.query.search.RecordFilter;
import com.obnera.bdp.query.search.SearchCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 任务类型
 */
public enum TaskType {
	/**
	 * The empty bodies of STAT and XDR override nothing, so these two use every default method
	 * below.
	 */
	STAT("1") {},
	XDR("2") {},
	/**
	 * BG queries the DB store's table codes whatever tables are requested, takes no field list,
	 * and has no row cap when none is given.
	 */
	BG("3") {
		
		// Empty override, so a BG session is never cleared here.
		@Override
		public void processTerminate(QuerySession session) {
		}
		
		@Override
		public String[] getTableArr(String tabStr) {
			return DBStoreSchema.getDBTableCodes();
		}
		
		@Override
		public List<String> getFieldNames(String fields) {
			// Returns null where the default parses the list or rejects an empty one.
			return null;
		}
		
		@Override
		public int getLimit(String datanum) {
			if(datanum == null || "".equals(datanum)){
				// An empty limit means no cap, unlike the default of 100.
				return Integer.MAX_VALUE;
	        }
			return Integer.parseInt(datanum);
		}
		
		@Override
		public ICompareTranslator getFieldTranslator(String key) {
			// Keys not in the migrate map, CELL_ID among them, fall back to defaultTranslator
			// instead of null.
			ICompareTranslator translator = migrateTranslators.get(key);
		    if (translator == null) {
		        translator = defaultTranslator;
		    }
		    return translator;
		}
		
		@Override
		public int getQueryParallel() {
			return 10;
		}
		
		@Override
		public boolean printShard(HbaseQueryShard querySegment) {
			// Logs about one shard in ten; if nextInt gives Integer.MIN_VALUE, abs stays negative,
			// the remainder is -8 and this returns false.
			if(Math.abs(((new Random()).nextInt())) % 10 == 0) {
				return true;
			}
			return false;
		}
		
	},
	/**
	 * SMS always uses the SMS row schema and filter, whatever the condition holds.
	 */
	SMS("4") {
		
		@Override
		public HRowSchema getHRowSchema(HbaseCondition hbaseCondition) {
			return SmdataRowSchema.getInstance();
		}
		
		@Override
		public RecordFilter getRecordFilter(HbaseCondition hbaseCondition, HRowSchema rowSchema, QuerySession session) {
			return new SmdataRecordFilter(rowSchema, hbaseCondition, session);
		}
		
		@Override
		public int getQueryParallel() {
			return 5;
		}
		
		@Override
		public BizDomain getBizDomain(String tabCode) {
			// Passes 2 where the default passes -1.
			return DomainHelper.getDomainByTable(tabCode, 2);
		}
		
	}
	;
	
	/**
	 * Key used by get to look up a type, e.g. "4" gives SMS.
	 */
	public final String code;
	private static Log log = LogFactory.getLog(TaskType.class);
	private static Map<String, TaskType> taskTypeMap = new HashMap<String, TaskType>();
	private static final Map<String, ICompareTranslator> translators = new HashMap<String, ICompareTranslator>();
    private static final Map<String, ICompareTranslator> migrateTranslators = new HashMap<String, ICompareTranslator>();
    public static final DefaultCompareTranslator defaultTranslator = new DefaultCompareTranslator();
	
	TaskType (String code) {
		this.code = code;
	}
	
	/**
	 * Returns null for an unknown code.
	 */
	public static TaskType get(String code) {
		return taskTypeMap.get(code);
	}
	
	static {
		try {
			for (TaskType value : values()) {
				// Filled here because an enum constructor may not refer to the enum's non-constant
				// static fields.
				taskTypeMap.put(value.code, value);
			}
	
			translators.put("STARTTIME", new StartTimeTranslator());
	        translators.put("ENDTIME", new EndTimeTranslator());
	        translators.put("IMSI", new ImsiTranslator());
	        translators.put("MSISDN", new MsisdnTranslator());
	        translators.put("CELL_ID", new CellIdTranslator());
	
	        migrateTranslators.put("STARTTIME", new StartTimeTranslator());
	        migrateTranslators.put("ENDTIME", new EndTimeTranslator());
	        migrateTranslators.put("IMSI", new MigrateImsiTranslator());
	        migrateTranslators.put("MSISDN", new MigrateMsisdnTranslator());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Rethrowing makes TaskType's class initialization fail, so the enum is unusable after
			// such an error.
			throw new RuntimeException(e);
		}
    }
	
	/**
	 * The default clears the cached session unless the socket is short-lived.
	 */
	public void processTerminate(QuerySession session) {
		//非短链接时清理session缓存
		if(!session.isShortSocket()) {
			QuerySession.clearSession(session.getQueryid());
		}
	}
	
	/**
	 * Users take precedence over cells, and a condition with neither falls back to the Xdata
	 * schema.
	 */
	public HRowSchema getHRowSchema(HbaseCondition hbaseCondition) {
		SearchCondition searchCondition = hbaseCondition.getSearchCondition();
		if(searchCondition.getUsers() != null) {
			return XdataRowSchema.getInstance();
		}else if(searchCondition.getCells() != null) {
			return CelldataRowSchema.getInstance();
		}
		return XdataRowSchema.getInstance();
	}
	
	/**
	 * Uses the same order as getHRowSchema so the filter matches the chosen schema.
	 */
	public RecordFilter getRecordFilter(HbaseCondition hbaseCondition, HRowSchema rowSchema, QuerySession session){
		SearchCondition searchCondition = hbaseCondition.getSearchCondition();
		if(searchCondition.getUsers() != null) {
			return new XdataRecordFilter(rowSchema, hbaseCondition, session);
		}else if(searchCondition.getCells() != null) {
			return new CelldataRecordFilter(rowSchema, hbaseCondition, session);
		}
		return new XdataRecordFilter(rowSchema, hbaseCondition, session);
	}

	/**
	 * Empty gives null; "a,b" gives ["A","B"], with no trimming of spaces.
	 */
	public String[] getTableArr(String tabStr) throws Exception {
		if(tabStr == null || "".equals(tabStr)){
            return null;
        }
        return tabStr.toUpperCase().split(",");
	}

	/**
	 * " imsi, msisdn" gives ["IMSI","MSISDN"]; a missing or empty list throws HandleException.
	 */
	public List<String> getFieldNames(String fields) throws Exception {
		if(fields == null || "".equals(fields)){
            throw new HandleException("缺失字段");
        }
		List<String> fieldNames = new ArrayList<String>();
        for (String fieldName : fields.split(",")) {
        	fieldNames.add(fieldName.trim().toUpperCase());
        }
		return fieldNames;
	}

	/**
	 * Defaults to 100 rows; a non-numeric value throws NumberFormatException.
	 */
	public int getLimit(String datanum) throws Exception {
		if(datanum == null || "".equals(datanum)){
			return 100;
        }
		return Integer.parseInt(datanum);
	}

	/**
	 * Returns null for any key other than the five registered in the static block.
	 */
	public ICompareTranslator getFieldTranslator(String key) {
		ICompareTranslator translator = translators.get(key);
	    return translator;
	}
	
	/**
	 * Default of 0, overridden by BG with 10 and by SMS with 5.
	 */
	public int getQueryParallel() {
		return 0;
	}

	public BizDomain getBizDomain(String tabCode) {
		return DomainHelper.getDomainByTable(tabCode, -1);
	}

	/**
	 * Shards with an identity are always logged, cell shards about one in ten, and others never.
	 */
	public boolean printShard(HbaseQueryShard querySegment) {
		if(querySegment.getIdentity() != null) {
			return true;
		}else if(querySegment.getCell() != null) {
			if(Math.abs(((new Random()).nextInt())) % 10 == 0) {
				return true;
			}
		}
		return false;
	}
}
