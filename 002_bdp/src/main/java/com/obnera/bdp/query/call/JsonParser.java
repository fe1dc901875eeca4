/*
 * Parses a JSON request message into a Call for query or statistics handling. parseCall reads the
 * header fields and task type into a CallParam and then branches. Statistics tasks keep only their
 * XML, and commands that take no conditions return at once. A non-empty sql field is
 * Base64-decoded and parsed as SQL; otherwise the table, field and condition lists are read from
 * the JSON itself. Both build paths resolve table codes to control messages and table
 * configurations, then pass comparisons through the task type's field translators, which also
 * receive the SearchCondition being built. Failures are stored on the Call, not thrown.
 */
package com.obnera.bdp.query.call;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.Field;
import com.obnera.bdp.common.condition.FilterSchema;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.condition.adapter.ICompareTranslator;
import com.obnera.bdp.query.condition.assistant.SqlAssistant;
import com.obnera.bdp.query.condition.assistant.SqlElement;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.statistics.StatCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

import java.util.Base64;

public class JsonParser implements CallParser {
	
	private static final Logger log =  Logger.getLogger(JsonParser.class);
	/**
	 * Shared by all parsers and configured once to accept raw control characters inside JSON
	 * strings; if configuration throws, class initialisation fails.
	 */
	private static ObjectMapper objMapper = new ObjectMapper();
    static{
    	try {
			objMapper.configure(org.codehaus.jackson.JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);	
		}
    }
	
	@Override
	public Call parseCall(Command command, String msg) throws Exception {
		Call call = new Call(command);
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = objMapper.readValue(msg, Map.class);
			call.setReqCmdData(map);
			
			CallParam callParam = new CallParam();
			
			callParam.setModuleid((String)map.get("moduleid")); //模块标识
			callParam.setQueryid((String)map.get("queryid")); //任务id
			
			String tasktype = (String) map.get("tasktype"); //任务类型
			String datanum = (String) map.get("datanum"); //结果记录数
			// An unrecognised task type ends parsing with a HandleException before any conditions
			// are read.
			TaskType taskType = TaskType.get(tasktype);
			if(taskType == null){
				throw new HandleException("任务类型错误");
			}
			callParam.setTasktype(taskType);
			
			callParam.setStart(-1);
			
			// The limit comes from the task type's reading of datanum, which is null when the
			// message has no such field.
			callParam.setLimit(taskType.getLimit(datanum));
			
			call.setParam(callParam);
			
			// Statistics tasks return before the command check, carrying only the statxml text.
			if(TaskType.STAT == taskType){
				String xml = (String) map.get("statxml");
				StatCondition stat = new StatCondition();
				stat.setXml(xml);
				call.setStat(stat);
				return call;
			}
			
			// Commands for which conditionGet is false return with parameters only and no
			// searches.
			if(!Command.conditionGet(command)){
				return call;
			}
			
			String sql = (String) map.get("sql");
			if(sql!=null && !sql.isEmpty()){
				buildSqlCall(call, sql);
			}else{
				buildJsonCall(call, map);
			}
		} catch (Exception e) {
            // Exceptions are not propagated: the partly filled call is returned with the exception
            // attached.
            call.setException(e);
        }
		return call;
	}
	
	@SuppressWarnings("unchecked")
	private void buildSqlCall(Call call, String sqlEncoded) throws Exception{
		// Requests on the SQL path are marked as short connections.
		call.setShortSocket(true);
		List<CtlMsg> tabLst = new ArrayList<CtlMsg>();
    	Map<CtlMsg, TableConfig> configMap = new HashMap<CtlMsg, TableConfig>();
		TaskType taskType = call.getParam().getTasktype();
		// The MIME decoder accepts line breaks inside the Base64 text, and the decoded bytes
		// become a String in the platform default charset.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		String sql = new String(decoder.decode(sqlEncoded));
		log.debug(new StringBuilder().append(call.getParam().getQueryid()).append("------>SQL：").append(sql).toString());
		SqlElement sqlEle = SqlAssistant.parse(taskType, sql);
		String tabCode = sqlEle.getTableCode();
		CtlMsg tabMsg = sqlEle.getCtlMsg();
		// The SQL yields a single table, so the table list and config map hold at most one entry,
		// and the check below fails exactly when that table has no configuration.
		tabLst.add(tabMsg);
		
    	TableConfig tabConfig = TableConfig.getTableConfig(tabCode);
    	if(tabConfig !=null){
    		configMap.put(tabMsg, tabConfig);
    	}
    	if(configMap.isEmpty()){
    		throw new HandleException("缺失表组配置信息");
    	}
    	
		List<String> fieldNames = sqlEle.getFieldNames();
		
		List<SearchCondition> searchs = new ArrayList<SearchCondition>();
		// Only MSG_QUERY is accepted on this path; any other command fails with a HandleException.
		if(call.getCommand()==Command.MSG_QUERY){
			SearchCondition search = new SearchCondition();
			search.setTabmsgs(tabLst);
            search.setConfigMap(configMap);
            search.setFieldnames(fieldNames);
			Condition sqlCondition = sqlEle.getCondition();
			log.debug(new StringBuilder().append("QueryCondition:").append(sqlCondition.toString()).toString());
			Condition condition = new Condition();
			// Each top-level item is copied as is unless it is a Compare whose field has a
			// translator; the translator's result then replaces it, and a null result drops that
			// comparison.
			for(ICompare icompare : sqlCondition){
				if(!(icompare instanceof Compare)){
					condition.add(icompare);
					continue;
				}
				Compare compare = (Compare)icompare; 
				// A Compare is assumed to have a Field on the left and a Value on the right; any
				// other shape throws ClassCastException.
				String fieldKey = ((Field)compare.left).getName();
				ICompareTranslator translator = taskType.getFieldTranslator(fieldKey);
				if(translator==null){
					condition.add(icompare);
					continue;
				}
				String fieldValue = ((Value)compare.right).toString();
				Compare.Logic logic = compare.getLogic();
				// The data type is passed as null here, while the JSON path takes it from the
				// entry's datatype code.
				ICompare retCompare = translator.translate(taskType, fieldKey, fieldValue, null, logic, search);
				if(retCompare!=null){
					condition.add(retCompare.setFilterSchema(FilterSchema.HDATA));
				}
			}
			// The schema is set on the whole condition only when at least one item was kept.
			if(!condition.isEmpty()){
				condition.setFilterSchema(FilterSchema.HDATA);
			}
			search.setCondition(condition);
			searchs.add(search);
			log.debug(new StringBuilder().append("FilterCondition:").append(condition.toString()).toString());
		}else{
			throw new HandleException("查询失效");
		}
		call.setSearchs(searchs);
	}
	
	@SuppressWarnings("unchecked")
	private void buildJsonCall(Call call, Map<String, Object> map) throws Exception{
		List<CtlMsg> tabLst = new ArrayList<CtlMsg>();
	    Map<CtlMsg, TableConfig> configMap = new HashMap<CtlMsg, TableConfig>();
		TaskType taskType = call.getParam().getTasktype();
		String tabStr = (String) map.get("table"); //表范围
		
		// The task type maps the table text to table codes; null means the range is unknown.
		String[] tabArr = taskType.getTableArr(tabStr);
		if(tabArr==null){
			throw new HandleException("表范围未知");
		}
		for(String tabCode : tabArr){
        	// Every code must have a control message or parsing stops. A missing table
        	// configuration only leaves that table out of the config map: three codes with two
        	// configurations gives a warning, while three with none throws.
        	CtlMsg tabMsg = CtlMsg.getLatestCtlMsg(tabCode);
        	if(tabMsg==null){
        		throw new HandleException(new StringBuilder().append(tabCode).append("无对应表配置信息").toString());
        	}
        	tabLst.add(tabMsg);
        	
        	TableConfig tabConfig = TableConfig.getTableConfig(tabCode);
        	if(tabConfig !=null){
        		configMap.put(tabMsg, tabConfig);
        	}
        }
		if(configMap.isEmpty()){
    		throw new HandleException("缺失表组配置信息");
    	}
		if(configMap.size()<tabArr.length){
			log.warn("缺失部分表组配置信息");
		}
		String fields = (String) map.get("fields");
		// Field names are attached only to the query search; task searches do not receive them.
		List<String> fieldNames = taskType.getFieldNames(fields);
		List<SearchCondition> searchs = new ArrayList<SearchCondition>();
		if(call.getCommand()==Command.MSG_QUERY){
			SearchCondition search = new SearchCondition();
            search.setTabmsgs(tabLst);
            search.setConfigMap(configMap);
            search.setFieldnames(fieldNames);

            // For a query, the condition is one flat list of entries, which must be non-empty.
            List<Map<String,Object>> conditionJson = (List<Map<String,Object>>) map.get("condition");
            if(conditionJson==null || conditionJson.isEmpty()){
                throw new HandleException("缺失条件");
            }
            Condition condition = buildCondition(taskType,conditionJson,search);
            search.setCondition(condition);
            searchs.add(search);
            log.debug(new StringBuilder().append("FilterCondition:").append(condition.toString()).toString());
            
		}else if(call.getCommand()==Command.MSG_ADDTASK){
			// For a task, the condition is a list of entry lists, and each inner list becomes its
			// own search sharing the same table list and config map.
			List<List<Map<String,Object>>> conditionJson = (List<List<Map<String,Object>>>) map.get("condition");
            if(conditionJson==null || conditionJson.isEmpty()){
                throw new HandleException("缺失条件");
            }
            for(List<Map<String,Object>> conditionUnitJson : conditionJson){
            	SearchCondition search = new SearchCondition();
            	search.setTabmsgs(tabLst);
                search.setConfigMap(configMap);
            	
            	Condition condition = buildCondition(taskType,conditionUnitJson,search);
                search.setCondition(condition);
                searchs.add(search);
                
                log.debug(new StringBuilder().append("FilterCondition:").append(condition.toString()).toString());
            }
		}else{
			throw new HandleException("查询失效");
		}
		call.setSearchs(searchs);
	}
	
	/**
	 * Turns each JSON entry into a comparison using the field's translator, falling back to the
	 * task type's default one. It then requires that both a start time and an end time were
	 * recorded on the search.
	 */
	private Condition buildCondition(TaskType taskType,List<Map<String,Object>> conditionJson,SearchCondition search) throws Exception{
    	// All entries are joined with AND, filtered on the record in f0:"0" as the SQL form does.
    	Condition condition = new Condition(ICompare.Connector.and).setFilterSchema(FilterSchema.HDATA);
        for(Map<String,Object> entryMap : conditionJson){
            // String.valueOf turns a missing logic, value or datatype into the text "null", which
            // has no map entry, so logic or type becomes null and the value text is "null"; a
            // missing field stays null.
            String logicCode = String.valueOf(entryMap.get("logic"));
            String fieldKey = (String) entryMap.get("field"); 
            String fieldValue = String.valueOf(entryMap.get("value"));
            String datatypeCode = String.valueOf(entryMap.get("datatype"));
            
            // An IN entry is therefore looked up as equality, and its value text is passed on
            // unchanged.
            if("7".equals(logicCode)){
            	logicCode = "0"; //IN转换成 =
            }
            Compare.Logic logic = CallConstant.getLogic(logicCode);
            Value.TYPE dataType = CallConstant.getType(datatypeCode);
            ICompareTranslator translator = taskType.getFieldTranslator(fieldKey);
            if(translator == null){
            	translator = TaskType.defaultTranslator;
            }
            ICompare retCompare = translator.translate(taskType, fieldKey, fieldValue, dataType, logic, search);
            // A translator returning null drops that entry from the filter.
            if(retCompare!=null){
            	condition.add(retCompare.setFilterSchema(FilterSchema.HDATA));
            }
            
        }
        // Times are not read here directly; only the translators called above can have set them,
        // so a condition without both times fails even if its other entries were valid.
        if(search.getStarttime()==null || search.getEndtime()==null){
            throw new HandleException("缺失时间范围条件");
        }
        return condition;
    }
    
}
