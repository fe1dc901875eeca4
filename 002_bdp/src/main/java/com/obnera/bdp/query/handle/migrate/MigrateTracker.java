/*
 * Tracks a background migration query by updating its row in cfg_query_task on the second data
 * source. beginon finds the task ID and marks the task executing at 1% progress. complete either
 * marks it completed at 100% or sends it down the failure path. exception records the end time and
 * the reason, then deletes the task's rows from every migration table on the first data source.
 * The taskId field is set only by beginon.
 */
package com.obnera.bdp.query.handle.migrate;

import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.condition.ValueNumber;
import com.obnera.bdp.common.condition.ValueText;
import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.common.FirstDBSource;
import com.obnera.bdp.query.common.SecondDBSource;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.IQueryTracker;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.reply.socket.SocketReplySender;
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class MigrateTracker implements IQueryTracker {

	private static final Logger log = Logger.getLogger(MigrateTracker.class);
	

	/**
	 * Limit on connection attempts in beginon, with a retry only for CommunicationsException.
	 */
	private static final int maxTimes = 3;
	protected SocketReplySender replySender;

	/**
	 * Task ID found during beginon, exposed through getTaskId, and null before beginon succeeds.
	 */
	private String taskId;

	public MigrateTracker(SocketReplySender replySender) {
		this.replySender = replySender;
	}

	@Override
	public boolean validate(Call call) throws Exception {

		return true;
	}

	@Override
	public void beginon(Call call) throws Exception {

		// Commands other than MSG_GETDATA are acknowledged at once, before any database work.
		if (call.getCommand() != Command.MSG_GETDATA) {
			replySender.response(SocketReplySender.getResponseCmd(call.getCommand()), call.getReqCmdData());
		}

		String queryId = call.getParam().getQueryid();
		String sql = "UPDATE cfg_query_task SET status=?,Progress=? WHERE QueryID=?";

		int tryTimes = 0;// 尝试连接次数，大于次数就抛出异常
		// Only a communications failure loops. For example, a third consecutive
		// CommunicationsException makes tryTimes 3 and is rethrown, while any other exception,
		// including a missing task, propagates on its first occurrence.
		while (true) {
			try {
				taskId = getTaskIdByQueryId(call.getParam().getQueryid());
				if (taskId == null) {
					throw new Exception("任务记录不存在");
				}
				log.debug(call.getParam().getQueryid() + "------>taskId:" + taskId);
				//将taskID的status改为1，主要作用是修改进度为1%
				SecondDBSource.getInstance().update(sql, new ValueNumber(BgTaskState.MIG_EXECUTING.status),
						new ValueNumber(1L), new ValueText(call.getParam().getQueryid()));
				return;
			} catch (CommunicationsException e) {
				tryTimes++;
				log.warn(queryId + "------>重试连接次数" + tryTimes);
				if (tryTimes >= maxTimes) {
					throw e;
				}
			}
		}
	}

	@Override
	public void complete(Call call) throws Exception {

		String queryId = call.getParam().getQueryid();
		QuerySession session = call.getSession();
		// A stopped or unfinished session is not marked completed but goes through exception,
		// which stamps EndTime, records the reason and deletes the migrated rows.
		if (QuerySession.isClosed(session)) {
			log.info(queryId + "------>query stopped");
			call.setException(new Exception("中止导出"));
			exception(call);
			return;
		}
		if (!session.allCompleted()) {
			log.warn(queryId + "------>query uncompleted");
			call.setException(new Exception("查询异常"));
			exception(call);
			return;
		}
		String sql = "UPDATE cfg_query_task SET status=?,EndTime=?,Progress=?,failurereason=? WHERE QueryID=?";
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The empty ValueText clears any failure reason left from an earlier attempt.
		SecondDBSource.getInstance().update(sql, new ValueNumber(BgTaskState.MIG_COMPLETED.status),
				new ValueText(sf.format(new Date())), new ValueNumber(100L), new ValueText(),
				new ValueText(call.getParam().getQueryid()));
	}

	@Override
	public void exception(Call call) throws Exception {

		// The status column is left untouched, so a failed task keeps the status that beginon
		// wrote.
		String sql = "UPDATE cfg_query_task SET EndTime=?,failurereason=? WHERE QueryID=?";
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String failedMsg = call.getException().getMessage();
		if (failedMsg == null) {
			failedMsg = "导出失败";
		} else {
			// Double quotes become single quotes and newlines become spaces before the message is
			// stored.
			failedMsg = new StringBuilder("导出失败：").append(failedMsg.replace("\"", "'").replace("\n", " ")).toString();
		}
		// The stored reason is capped at 150 characters, prefix included.
		if (failedMsg.length() > 150)
			failedMsg = failedMsg.substring(0, 150);
		SecondDBSource.getInstance().update(sql, new ValueText(sf.format(new Date())), new ValueText(failedMsg),
				new ValueText(call.getParam().getQueryid()));

		// A cleanup failure is only logged, so the failure reason recorded above still stands.
		try {
			deleteXDR(call.getParam().getQueryid());
		} catch (Exception e) {
			log.warn("清除XDR异常", e);
		}

	}

	@Override
	public void endoff(Call call) throws Exception {
		String queryId = call.getParam().getQueryid();
		QuerySession.clearSession(queryId);
	}

	public String getTaskId() {
		return taskId;
	}

	private static String getTaskIdByQueryId(String queryId) throws Exception {

		// Only the first matching row is used when several rows share a QueryID.
		String sql = "SELECT TaskID FROM cfg_query_task WHERE QueryID=?";
		List<String> taskIds = SecondDBSource.getInstance().query(sql, "TaskID", new ValueText(queryId));
		if (!taskIds.isEmpty()) {
			return taskIds.get(0);
		}
		return null;
	} 

	/**
	 * Same cleanup as deleteXDR, except that errors are logged rather than thrown.
	 */
	public static void delete(String queryId) throws Exception {
		try {
			deleteXDR(queryId);
		} catch (Exception e) {
			log.warn("删除XDR异常", e);
		}
	}

	public static void deleteXDR(String queryId) throws Exception {
		String taskId = getTaskIdByQueryId(queryId);
		if (taskId == null) {
			log.warn("任务记录不存在 queryId:" + queryId);
			return;
		}

		// Table names come from configuration and are concatenated into the SQL, while the task ID
		// is bound as a parameter.
		Collection<String> dbTables = DBStoreSchema.getDBTableNameAll();
		for (String dbTable : dbTables) {
			String sql = new StringBuilder("DELETE FROM ").append(dbTable).append(" WHERE TASKID=?").toString();
			FirstDBSource.getInstance().update(sql, new ValueText(taskId));
			log.debug(taskId + "------>delete" + dbTable);
		}

	}
}
