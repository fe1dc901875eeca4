/*
 * Turns SP or point-to-point SMS web-service requests into one-search query calls, runs them
 * synchronously, and maps the rows into a response. Both overloads check the request, compute a
 * paging offset, and choose tables in order: an explicit list first, then defaults when no firm is
 * given, otherwise the firm's domain. They then set a time range, the user, and an optional
 * SP-number filter. The two overloads differ only in response type and in their default domains
 * and table lookup.
 */
package com.obnera.bdp.query.ws.handle;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.DomainHelper;
import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.call.CallParam;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.condition.assistant.CompareBuilder;
import com.obnera.bdp.query.domain.Domain2;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.Handle;
import com.obnera.bdp.query.handle.QueryHandler;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ItemRange;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.model.UserIdentity;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.ws.impl.P2PRequest;
import com.obnera.bdp.query.ws.impl.P2PResponse;
import com.obnera.bdp.query.ws.impl.SPRequest;
import com.obnera.bdp.query.ws.impl.SPResponse;
import com.obnera.bdp.query.ws.impl.WSConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 查询处理器</br>
 * 1.初始化查询条件</br>
 * 2.执行查询任务</br>
 **/

public class WSQueryHandler {
	private static final Logger log = Logger.getLogger(WSQueryHandler.class);
	
	/**
	 * Bad parameters return result 1 with a message and run no query. Unknown table codes,
	 * unparseable dates, and query errors are thrown instead.
	 */
	public static SPResponse handleQuery(SPRequest request) throws Exception {
		SPResponse response = new SPResponse();
		// The firm is optional, but when given it must resolve through
		// DomainHelper.getDomain(firm, 2). Page size may be at most 10000 and pages count from 1.
		if (request.getQueryId() == null ||
				request.getUserNumber() == null ||
				(request.getFirm() != null && 
				DomainHelper.getDomain(request.getFirm(), 2) == null) ||
				request.getStartTime() == null ||
				request.getEndTime() == null || 
				request.getPageLimit() > 10000 ||
				request.getPageNum() < 1) {
			response.setResult(1);
			response.setErrorDesc("参数缺失或错误");
			return response;
		}
		
		Command command = Command.MSG_QUERY;
    		String accessId = request.getQueryId();
    		Call call = new Call(command);
    		CallParam param = new CallParam();
    		param.setQueryid(accessId);
    		param.setModuleid(null);
    		param.setTasktype(TaskType.SMS);
    		param.setLimit(request.getPageLimit());
    		// Converts the page number to a row offset. For example, pageNum 3 with pageLimit 50
    		// gives start 100.
    		param.setStart((request.getPageNum() - 1) * request.getPageLimit());
    		
    		call.setParam(param);
    		
    		/**
    		 * 构建查询条件
    		 */
    		SearchCondition model = new SearchCondition();
    		
    		{
    				
    			/**
    			 * 定义查询会用到的表 */
    			List<CtlMsg> tabLst = null;
    			// Explicit table codes take priority. Each code must resolve to its latest CtlMsg,
    			// or the whole request fails.
    			if (request.getTabArr() != null) {
    				tabLst = new ArrayList<CtlMsg>();
    				for (String tabCode : request.getTabArr()) {
    					CtlMsg tabMsg = CtlMsg.getLatestCtlMsg(tabCode);
    					if (tabMsg == null) {
    						throw new HandleException("请求包含不支持的表");
    					}
    					tabLst.add(tabMsg);
    				}
    			} else if (request.getFirm() == null) {
    				tabLst = new ArrayList<CtlMsg>();
    				// Without a firm, the tables of both default SP domains are combined into one
    				// list.
    				for (BizDomain bizDomain : new BizDomain[] { Domain2.SP_ZX, Domain2.SP_HW }) {
    					tabLst.addAll(WSConstant.getSpTabmsgs(bizDomain));
    				}
    			} else {
				// Already checked to be non-null during validation, so the lookup here resolves.
				BizDomain bizDomain = DomainHelper.getDomain(request.getFirm(),2);
				tabLst = WSConstant.getSpTabmsgs(bizDomain);
				
    			}
    			model.setTabmsgs(tabLst);
    			
    			// Only tables that have a TableConfig are added to the map. Tables without one
    			// stay in the table list but have no entry here.
    			Map<CtlMsg, TableConfig> configMap = new HashMap<CtlMsg, TableConfig>();
    			for (CtlMsg tabMsg : model.getTabmsgs()) {
    				TableConfig tabConfig = TableConfig.getTableConfig(tabMsg.tableCode);
    				if (tabConfig != null) {
    					configMap.put(tabMsg, tabConfig);
    				}
    			}
    			model.setConfigMap(configMap);
    			
    			/**
    			 * 定义查询的时间范围 */
    			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			// Both times must match "yyyy-MM-dd HH:mm:ss", for example "2000-01-01 00:00:00".
    			// Any other text makes parse throw, and that exception leaves this method.
    			model.setStarttime(sf.parse(request.getStartTime()));
    			model.setEndtime(sf.parse(request.getEndTime()));
    			
    			/**
    			 * 定义查询的用户列表 */
    			Condition condition = new Condition(ICompare.Connector.and);
    			
    			
    			// The request's user number is the only user, and it is marked as the source
    			// number.
    			List<UserIdentity> users = new ArrayList<UserIdentity>();
    			users.add(new UserIdentity(null, request.getUserNumber()).
            		setSourceMsisdn(true));
    			model.setUsers(users);
			// An SP number adds a text equality test on the "_row_" column. Without one, the AND
			// condition stays empty.
			if (request.getSpNumber() != null) {
    				Compare compare = CompareBuilder.buildCompare("_row_", Value.TYPE.TEXT, request.getSpNumber(), Compare.Logic.equal);
    				condition.add(compare);
    			}
    			model.setCondition(condition);
    				
    		}
    		
    		List<SearchCondition> models = new ArrayList<SearchCondition>();
    		models.add(model);
    		call.setSearchs(models);
    		
    		/**
    		 * 构建Handle </br>
    		 * Handle为一个处理器包含有</br>
    		 * 1）Call</br>
    		 * 2）ReplySender</br>
    		 * 3）ItemRange</br>
    		 */
    		Handle handle = new Handle();
    		handle.setAccessId(accessId);
    		handle.setCall(call);
		// No reply sender is set. Rows come back through the returned QueryResult.
		handle.setReplySender(null);
		// The window runs from the computed offset with the page size as its limit. For example,
		// page 3 of 50 gives ItemRange(100, 50, 50).
		handle.setItemRange(new ItemRange(param.getStart(), param.getLimit(), param.getLimit()));
    		
    		
    		/**
    		 * 发起查询请求
    		 */
    		QueryResult<DataRecord> result = QueryHandler.handleQuery(handle);
    		// An error recorded in the result is rethrown, so the caller sees an exception instead
    		// of a response.
    		if (result.getError() != null) {
    			throw result.getError();
    		}
    		
    		response.setResult(0);
    		response.setRowList(result.getRows());
    		log.debug(accessId + "------>return ws size:" + result.getRows().size());
    		return response;
	}
	
	/**
	 * Follows the same steps as the SP overload, but builds a P2PResponse and uses point-to-point
	 * tables.
	 */
	public static P2PResponse handleQuery(P2PRequest request) throws Exception {
		P2PResponse response = new P2PResponse();
		// Uses the same validation as the SP request, including the firm domain lookup, a page
		// limit of at most 10000, and page numbers starting at 1.
		if (request.getQueryId() == null ||
				request.getUserNumber() == null ||
				(request.getFirm() != null && 
				DomainHelper.getDomain(request.getFirm(), 2) == null) ||
				request.getStartTime() == null ||
				request.getEndTime() == null || 
				request.getPageLimit() > 10000 ||
				request.getPageNum() < 1) {
			response.setResult(1);
			response.setErrorDesc("参数缺失或错误");
			return response;
		}
		
		Command command = Command.MSG_QUERY;
    		String accessId = request.getQueryId();
    		Call call = new Call(command);
    		CallParam param = new CallParam();
    		param.setQueryid(accessId);
    		param.setModuleid(null);
    		param.setTasktype(TaskType.SMS);
    		param.setLimit(request.getPageLimit());
    		// The offset is (pageNum - 1) * pageLimit. For example, page 1 always starts at 0.
    		param.setStart((request.getPageNum() - 1) * request.getPageLimit());
    		
    		call.setParam(param);
    		
    		/**
    		 * 构建查询条件
    		 */
    		SearchCondition model = new SearchCondition();
    		
    		{
    				
    			/**
    			 * 定义查询会用到的表 */
    			List<CtlMsg> tabLst = null;
    			if (request.getTabArr() != null) {
    				tabLst = new ArrayList<CtlMsg>();
    				for (String tabCode : request.getTabArr()) {
    					CtlMsg tabMsg = CtlMsg.getLatestCtlMsg(tabCode);
    					if (tabMsg == null) {
    						throw new HandleException("请求包含不支持的表");
    					}
    					tabLst.add(tabMsg);
    				}
    			} else if (request.getFirm() == null) {
    				tabLst = new ArrayList<CtlMsg>();
    				// Without a firm or table list, the tables of the three point-to-point domains
    				// are combined.
    				for (BizDomain bizDomain : new BizDomain[] { Domain2.P2P_ZX, Domain2.P2P_HW, Domain2.P2P_HT }) {
    					tabLst.addAll(WSConstant.getP2pTabmsgs(bizDomain));
    				}
    			} else {
				BizDomain bizDomain = DomainHelper.getDomain(request.getFirm(),2);
				tabLst = WSConstant.getP2pTabmsgs(bizDomain);
				
    			}
    			model.setTabmsgs(tabLst);
    			
    			// Tables without a config are left out of this map only.
    			Map<CtlMsg, TableConfig> configMap = new HashMap<CtlMsg, TableConfig>();
    			for (CtlMsg tabMsg : model.getTabmsgs()) {
    				TableConfig tabConfig = TableConfig.getTableConfig(tabMsg.tableCode);
    				if (tabConfig != null) {
    					configMap.put(tabMsg, tabConfig);
    				}
    			}
    			model.setConfigMap(configMap);
    			
    			/**
    			 * 定义查询的时间范围 */
    			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			model.setStarttime(sf.parse(request.getStartTime()));
    			model.setEndtime(sf.parse(request.getEndTime()));
    			
    			/**
    			 * 定义查询的用户列表 */
    			Condition condition = new Condition(ICompare.Connector.and);
    			
    			
    			List<UserIdentity> users = new ArrayList<UserIdentity>();
    			users.add(new UserIdentity(null, request.getUserNumber()).
            		setSourceMsisdn(true));
    			model.setUsers(users);
			if (request.getSpNumber() != null) {
    				// The SP-number filter also applies here, as a text equality test on "_row_".
    				Compare compare = CompareBuilder.buildCompare("_row_", Value.TYPE.TEXT, request.getSpNumber(), Compare.Logic.equal);
    				condition.add(compare);
    			}
    			model.setCondition(condition);
    				
    		}
    		
    		List<SearchCondition> models = new ArrayList<SearchCondition>();
    		models.add(model);
    		call.setSearchs(models);
    		
    		/**
    		 * 构建Handle </br>
    		 * Handle为一个处理器包含有</br>
    		 * 1）Call</br>
    		 * 2）ReplySender</br>
    		 * 3）ItemRange</br>
    		 */
    		Handle handle = new Handle();
    		handle.setAccessId(accessId);
    		handle.setCall(call);
		handle.setReplySender(null);
		// The item range is built from the computed start and the page limit, as in the SP path.
		handle.setItemRange(new ItemRange(param.getStart(), param.getLimit(), param.getLimit()));
    	
    		/**
    		 * 发起查询请求
    		 */
    		QueryResult<DataRecord> result = QueryHandler.handleQuery(handle);
    		// Query failures are rethrown to the web-service layer rather than put into the
    		// response.
    		if (result.getError() != null) {
    			throw result.getError();
    		}
    		
    		response.setResult(0);
    		response.setRowList(result.getRows());
    		log.debug(accessId + "------>return ws size:" + result.getRows().size());
    		return response;
	}
	
}
