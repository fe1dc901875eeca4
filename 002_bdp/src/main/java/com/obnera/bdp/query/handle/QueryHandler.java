/*
 * Runs queries under a per-queryid lock from QueryExecutor. handleQuery sets up or reloads the
 * QuerySession, then either runs every search condition straight through or reads through
 * CacheWorker when an item range is requested. executeDisposableQuery picks a tracker and reply
 * transfer by request kind, runs each condition's searcher, and pushes non-empty rows to a
 * ReplyWorker. Errors from a run are returned on the Call rather than thrown, so callers wrap them
 * in a QueryResult.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.exception.ExpireException;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.cache.CacheWorker;
import com.obnera.bdp.query.handle.migrate.MigrateTracker;
import com.obnera.bdp.query.handle.socket.ShortSocketTracker;
import com.obnera.bdp.query.handle.socket.SocketTracker;
import com.obnera.bdp.query.handle.ws.WsTracker;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ItemRange;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.model.SyncKeeper;
import com.obnera.bdp.query.reply.IReplyTransfer;
import com.obnera.bdp.query.reply.Reply;
import com.obnera.bdp.query.reply.ReplyWorker;
import com.obnera.bdp.query.reply.migrate.MigrateTransfer;
import com.obnera.bdp.query.reply.socket.ShortSocketTransfer;
import com.obnera.bdp.query.reply.socket.SocketReplySender;
import com.obnera.bdp.query.reply.socket.SocketTransfer;
import com.obnera.bdp.query.reply.ws.WsTransfer;
import com.obnera.bdp.query.search.ISearcher;
import com.obnera.bdp.query.search.SearchCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class QueryHandler {
	
	private static final Logger log = Logger.getLogger(QueryHandler.class);
	
	/**
	 * Runs a full query on the query pool. The finally block notifies asyncQuery with the error,
	 * or with a result of empty rows when no rows were delivered to it (WsTargetPerformer).
	 */
	static class AsyncQueryHandleTask implements Callable<QueryResult<DataRecord>> {
		
		private Handle handle;
		
		private AsyncQueryCoordinator.AsyncQuery<DataRecord> asyncQuery;
		
		public AsyncQueryHandleTask(Handle handle, AsyncQueryCoordinator.AsyncQuery<DataRecord> asyncQuery) {
			this.handle = handle;
			this.asyncQuery = asyncQuery;
		}
		
		@Override
		public QueryResult<DataRecord> call() throws Exception {
			QueryResult<DataRecord> result = new QueryResult<DataRecord>();
			try {
				// A query failure comes back as the returned error; only setup problems, such as a
				// missing session, are thrown and land in the catch.
				Exception error = executeDisposableQuery(handle);
				result.setError(error);
				result.setRows(new ArrayList<DataRecord>());
			} catch (Exception e) {
				result.setError(e);
				String queryid = handle.getCall().getParam().getQueryid();
				log.error(new StringBuilder().append(queryid).append("------>").append(e.getMessage()).toString(), e);
			} finally {
				if(result.getError() != null)
					asyncQuery.notifyRequestError(result.getError());
				else if(asyncQuery.getQueryResult() == null)
					asyncQuery.notifyRequest(result);
			}
			return result;
		}
		
	}
	
	public static interface ProcessRunnable<T> {
		
		public T call(SyncKeeper.SyncLock lock) throws Exception;
		
	}
	
	/**
	 * Returns null when a duplicate ADDTASK is rejected. Otherwise it returns a result with the
	 * error and empty rows after a full run, or the cached result when the handle has an item
	 * range.
	 */
	public static QueryResult<DataRecord> handleQuery(Handle handle) throws Exception {

		Call call = handle.getCall();
		String queryid = call.getParam().getQueryid();
		SyncKeeper.SyncLock lock = QueryExecutor.register(queryid);
		
		try {
			// A count above one is treated as another request on this queryid. ADDTASK answers
			// with an error message instead of waiting; other commands log and then block on the
			// lock below.
			if(lock.getCount() > 1) {
				if(call.getCommand() == Command.MSG_ADDTASK) {
					Map<String, Object> respData = new HashMap<String, Object>(call.getReqCmdData());
					String msg = "任务重复提交";
					log.warn(new StringBuilder().append(queryid).append("------>").append(msg).toString());
					respData.put("errormsg", msg);
					handle.getReplySender().response(SocketReplySender.getResponseCmd(call.getCommand()), respData);
					return null;
				}
				log.info(new StringBuilder().append(queryid).append("------>查询执行中，等待...").toString());
			}
			synchronized(lock) {
				// Runs while holding the lock's monitor, before any session is read or replaced.
				AsyncQueryHandler.waitLastTask(lock);
				
				QuerySession session = null;
				// GETDATA continues an earlier query, so it must find its session. A missing
				// session raises ExpireException; otherwise the call takes its connection type and
				// conditions from the session.
				if(call.getCommand() == Command.MSG_GETDATA) {
					session = QuerySession.getSession(queryid, true);
					if(session == null)
						throw new ExpireException();
					
					call.setShortSocket(session.isShortSocket());
					call.setSearchs(session.getConditions());
				}
				else {
					List<SearchCondition> searchConditions = call.getSearchs();
					// a new session is created for socket requests, or when no session exists yet
					if((call.getReqCmdData() == null && (session = QuerySession.getSession(queryid, true)) == null) || call.getReqCmdData() != null) {
						session = new QuerySession(handle.getAccessId(), queryid, call.getParam().getTasktype(), call.isShortSocket());
						for(int i=0; i<searchConditions.size(); i++) 
							session.setCondition(i, searchConditions.get(i));
						QuerySession.putSession(queryid, session);
					}
				}
				call.setSession(session);
				
				// Without an item range the whole query runs now and rows go out through the reply
				// worker, so the returned result carries only the error.
				if(handle.getItemRange() == null) {
					Exception error = executeDisposableQuery(handle);
					QueryResult<DataRecord> result = new QueryResult<DataRecord>();
					result.setError(error);
					result.setRows(new ArrayList<DataRecord>());
					return result;
				}
				
				return CacheWorker.getResult(handle, lock);
			}
		}
		finally {
			// Runs on every exit, including exceptions and the early ADDTASK return, so each
			// register is matched by a cancel.
			QueryExecutor.cancel(queryid);
		}
	}
	
	private static Exception executeDisposableQuery(Handle handle) throws Exception {
		long beginTime = System.currentTimeMillis();
		Call call = handle.getCall();
		String queryid = call.getParam().getQueryid();
		
		QuerySession session = call.getSession();
		// A session must already be attached to the call, as handleQuery does.
		if(session == null)
			throw new Exception(new StringBuilder().append("未初始化设置查询").append(queryid).toString());
		
		List<SearchCondition> searchConditions = call.getSearchs();
		
		IQueryTracker qt = null;
		IReplyTransfer transfer = null;
		
		// No command data selects the WS pair and ADDTASK the migrate pair; otherwise the short or
		// long socket pair is used. The socket pairs are told whether an item range is in use.
		if(call.getReqCmdData() == null) {
			qt = new WsTracker();
			transfer = new WsTransfer();
		}
		else if(call.getCommand() == Command.MSG_ADDTASK) {
			qt = new MigrateTracker(handle.getReplySender());
			transfer = new MigrateTransfer((MigrateTracker)qt);
		}
		else if(call.isShortSocket()) {
			qt = new ShortSocketTracker(handle.getReplySender(), handle.getItemRange() != null);
			transfer = new ShortSocketTransfer(handle.getReplySender(), handle.getItemRange() != null);
		}
		else {
			qt = new SocketTracker(handle.getReplySender(), handle.getItemRange() != null);
			transfer = new SocketTransfer(handle.getReplySender(), handle.getItemRange() != null);
		}
		// A failed validation returns no error and skips beginon and endoff entirely.
		if(!qt.validate(call))
			return null;
		qt.beginon(call);
		ReplyWorker replyWorker = null;
		try {
			replyWorker = ReplyWorker.getWorker(call, transfer);
			// The loop stops early once the session is closed, leaving later conditions
			// unsearched.
			for(int i=0;i<searchConditions.size() && !QuerySession.isClosed(session);i++)
				execute(i, handle, replyWorker);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			call.setException(e);
			qt.exception(call);
		} finally {
			try {
				long start = System.currentTimeMillis();
				if(replyWorker != null) {
					try {
						// Waits for the reply worker even after a search failed, so complete and
						// endoff follow its outcome.
						replyWorker.waitComplete();
					} catch (Exception e) {
						// A reply error the query has not reported yet is reported as its error.
						if(call.getException() == null) {
							log.error(e.getMessage(), e);
							call.setException(e);
							qt.exception(call);
						}
					}
				}
				log.info(new StringBuilder().append(queryid).append("------>wait time:").append((System.currentTimeMillis() - start)/1000.0).append("s").toString());
				// complete runs only for an error-free run, while endoff always runs last.
				if(call.getException() == null)
					qt.complete(call);
			} finally {
				qt.endoff(call);
			}
		}
		log.info(new StringBuilder().append(queryid).append("------>query time:").append((System.currentTimeMillis() - beginTime)/1000.0).append("s").toString());
		return call.getException();
	}
	
	private static QueryResult<DataRecord> execute(int i, Handle handle, ReplyWorker replyWorker) throws Exception {
		Call call = handle.getCall();
		String queryid = call.getParam().getQueryid();
		
		SearchCondition searchCondition = handle.getCall().getSearchs().get(i);
		ItemRange range = handle.getItemRange();
		// Each condition picks its own schema; a condition with no matching schema aborts the
		// whole run through the caller's catch.
		QuerySchema querySchema = QuerySchema.getQuerySchema(call, searchCondition);
		if(querySchema == null)
			throw new HandleException("无匹配查询方式");
		
		ISearcher<QueryResult<DataRecord>> searcher = querySchema.buildSearcher(call, searchCondition, range, replyWorker);
		try {
			QueryResult<DataRecord> result = searcher.perform(call.getSession(), i);
		
			// Only non-empty results are sent, each as one GETDATA reply carrying the searcher's
			// condition wrapper.
			if(replyWorker != null && result != null && !result.getRows().isEmpty()) {
				Reply reply = new Reply(queryid, Command.MSG_GETDATA_REP);
				reply.setConditionWrapper(searcher.getConditionWrapper());
				reply.setRecordLst(result.getRows());
				replyWorker.executeReply(reply);
			}
			return result;
		}
		finally {
			log.info(new StringBuilder().append(queryid).append("------>completed search[").append(i).append("]").toString());
		}
	}
	
	/**
	 * Runs the callback under the lock registered for queryid, as handleQuery does, and cancels
	 * the registration afterward even if the callback throws.
	 */
	public static <T> T executeRunnable(String queryid, ProcessRunnable<T> run) throws Exception {
		SyncKeeper.SyncLock lock = QueryExecutor.register(queryid);
		try {
			synchronized(lock) {
				return run.call(lock);
			}
		} finally {
			QueryExecutor.cancel(queryid);
		}
	}
	
}
