/*
 * Writes reply records as rows in batches through insert SQL built by the store, with a task id
 * put in front of each row. Records are grouped by their tab code. When it changes, pending rows
 * are stored and the target fields and SQL are rebuilt. Missing MSISDN or IMSI values are filled
 * from a two-way map, seeded in setup from the searched users and extended by Redis lookups. setup
 * must run before exchange, since it sets the task id.
 */
package com.obnera.bdp.query.reply.migrate;

import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.condition.ValueNumber;
import com.obnera.bdp.common.condition.ValueText;
import com.obnera.bdp.common.config.FieldConfig;
import com.obnera.bdp.common.config.FieldType;
import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.common.RedisManager;
import com.obnera.bdp.query.handle.migrate.DBStore;
import com.obnera.bdp.query.handle.migrate.DBStoreSchema;
import com.obnera.bdp.query.handle.migrate.MigrateTracker;
import com.obnera.bdp.query.handle.migrate.OracleStore;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.UserIdentity;
import com.obnera.bdp.query.reply.IReplyTransfer;
import com.obnera.bdp.query.reply.Reply;
import com.obnera.bdp.query.search.SearchCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

public class MigrateTransfer implements IReplyTransfer {

	private static final Logger log = Logger.getLogger(MigrateTransfer.class);

	public MigrateTransfer(MigrateTracker migrateTracker) {
		this.migrateTracker = migrateTracker;
	}
	
	/**
	 * Extra leading TASKID number column. exchange writes the task id into slot 0, so it must stay
	 * the first entry.
	 */
	private static List<FieldConfig> attachDbFields = new ArrayList<FieldConfig>();
	static {
		FieldConfig field = new FieldConfig();
		field.setCtlName("TASKID");
		field.setType(FieldType.NUMBER);
		attachDbFields.add(field);
	}
	
	private MigrateTracker migrateTracker;

	private Call call;
	
	private String taskId;
	
	/**
	 * Maps each IMSI to its MSISDN and each MSISDN to its IMSI, so one lookup serves both
	 * directions.
	 */
	private Map<String,String> phoneMap = new HashMap<String,String>();
	
	private DBStore dbStore = new OracleStore();
	
	private List<Value<?>[]> values = new ArrayList<Value<?>[]>();
	
	private String tabCode;
	
	private Map<String,FieldConfig> dbFields;
	
	private String sql;
	
	private ValueNumber emptyNumber = new ValueNumber();
	
	private ValueText emptyText = new ValueText();
	
	@Override
	public void exchange(Call call, Reply reply) throws Exception {
		String value;
		for (DataRecord record : reply.getRecordLst()) {
			// The first record always differs here, because tabCode starts null, so sql and
			// dbFields are set before any row is built.
			if (!record.getTabcode().equals(tabCode)) {
				if (values.size()>0) {
					dbStore.store(sql, values);
					values.clear();
				}
				tabCode = record.getTabcode();
				dbFields = DBStoreSchema.getDBFieldList(record.getTabcode());
				Collection<FieldConfig> fields = new ArrayList<FieldConfig>();
				fields.addAll(attachDbFields);
				fields.addAll(dbFields.values());
				String tableName = DBStoreSchema.getDBTableName(tabCode);
				sql = dbStore.buildInsertSql(tableName, fields);
			}
			// The check runs before the current row is added, so each full batch stores 100 rows.
			if (values.size()>= 100) {
				dbStore.store(sql, values);
				values.clear();
			}
			Map<String, String> recordMap = record.getRecordMap();
			Value<?>[] line = new Value<?>[attachDbFields.size() + dbFields.size()];
			line[0] = new ValueNumber(taskId);
			int i = attachDbFields.size();
			String msisdn = recordMap.get("MSISDN");
			String imsi =  recordMap.get("IMSI");
			// The other identifier is filled in only when one of the two is present. The value
			// found is written back into the record map so the field loop below picks it up.
			if(msisdn!=null || imsi!=null){
				if(msisdn == null){
					msisdn = phoneMap.get(imsi);
					if(msisdn==null){
						msisdn = RedisManager.getMappingValue(imsi);
						phoneMap.put(imsi, msisdn);
						phoneMap.put(msisdn, imsi);
					}
					recordMap.put("MSISDN", msisdn);
				}
				if(imsi == null){
					imsi = phoneMap.get(msisdn);
					if(imsi==null){
						imsi = RedisManager.getMappingValue(msisdn);
						phoneMap.put(msisdn, imsi);
						phoneMap.put(imsi, msisdn);
					}
					recordMap.put("IMSI", imsi);
				}
			}
			// Columns after the attached ones follow dbFields' iteration order, which must match
			// the order used to build sql. Absent values use shared empty values of the column's
			// type.
			Iterator<Entry<String, FieldConfig>> fieldItr = dbFields.entrySet().iterator();
			while (fieldItr.hasNext()) {
				Entry<String, FieldConfig> fieldEntry = fieldItr.next();
				value = recordMap.get(fieldEntry.getKey());
				if (fieldEntry.getValue().getType() == FieldType.NUMBER) {
					line[i] = value != null ? new ValueNumber(value) : emptyNumber;
				} else {
					line[i] = value != null ? new ValueText(value) : emptyText;
				}
				i++;
			}
			values.add(line);
		}
	}

	@Override
	public void setup(Call call) throws Exception {
		// A repeat call returns at once, keeping the first task id and map.
		if(this.call!=null) return;
		for (SearchCondition search : call.getSearchs()) {
			List<UserIdentity> users = search.getUsers();
			if (users != null) {
				for (UserIdentity user : users) {
					if (user.getImsi() != null && user.getMsisdn() != null) {
						phoneMap.put(user.getImsi(), user.getMsisdn());
						phoneMap.put(user.getMsisdn(), user.getImsi());
					}
				}
			}
		}
		taskId = migrateTracker.getTaskId();
		if(taskId==null){
			throw new Exception("任务记录不存在");
		}
		log.debug(new StringBuilder().append(call.getParam().getQueryid()).append("------>taskId:").append(taskId).toString());
		this.call = call;
	}

	@Override
	public void cleanup(Call call) throws Exception {
		// Skips the final flush when the call carries an exception, so pending rows are dropped
		// while batches stored earlier remain.
		if(call.getException()!=null){
			log.warn(new StringBuilder().append(call.getParam().getQueryid()).append("------>taskId:").append(taskId).append(" 异常").toString());
			return;
		}
		if (!values.isEmpty()) {
			dbStore.store(sql, values);
			values.clear();
		}
	}

}
