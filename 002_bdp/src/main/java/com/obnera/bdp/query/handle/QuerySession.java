/*
 * Tracks every open query in one process-wide concurrent map keyed by query id, and holds each
 * query's own state. The static methods register, look up (optionally refreshing the idle time),
 * list and remove sessions. getExpiredSession only reports sessions idle an hour or more;
 * clearSession is what removes a session, logs its counters, marks it CLOSED and drops its cache.
 * An instance keeps search conditions and offsets by position, cached socket and transport
 * handles, and named counters; its TreeMaps are not synchronized.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.handle.cache.CacheWorker;
import com.obnera.bdp.query.model.MyCount;
import com.obnera.bdp.query.search.QueryOffset;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.transport.TransportReceiver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class QuerySession {
	
	private static final Logger log = Logger.getLogger(QuerySession.class);
	
	/**
	 * Shared by all threads; putSession caps it at 10000 entries.
	 */
	private final static ConcurrentMap<String, QuerySession> sessionContext = new ConcurrentHashMap<>();
	
	/**
	 * With active true, the lookup refreshes lasttime and so delays expiry; the one-argument
	 * overload reads without touching it.
	 */
	protected static QuerySession getSession(String queryId, boolean active) {
		QuerySession session = sessionContext.get(queryId);
		if (active && session != null) {
			session.setLasttime(System.currentTimeMillis());
		}
		return session;
	}
	
	protected static QuerySession getSession(String queryId) {
		return getSession(queryId, false);
	}

	protected static void putSession(String queryId, QuerySession session) throws Exception {
		
		// A null query id or access id is rejected with a bare RuntimeException; a null session
		// fails here with a NullPointerException.
		if (queryId == null || session.getAccessid() == null) {
			throw new RuntimeException();
		}
		// The size is checked before put, so re-registering an existing id also fails once the map
		// holds 10000 entries.
		if (sessionContext.size() >= 10000) {
			throw new HandleException("查询容量已到上限");
		}
		sessionContext.put(queryId, session);
		log.debug("session size:" + sessionContext.size());
	}
	
	public static void clearSession(String queryId) {
		
		// An unknown id is a no-op. Removing first means other threads stop finding the session,
		// while anyone still holding it sees CLOSED through isClosed.
		QuerySession curSession = sessionContext.remove(queryId);
		if (curSession != null) {
			curSession.printStat();
			curSession.setStatus(QueryStatus.CLOSED);
			CacheWorker.clearCache(curSession);
		}
	}
	
	public static int size() {
		return sessionContext.size();
	}
	
	public static List<QuerySession> getSessionByAccess(String accessId) {
		List<QuerySession> sessions = new ArrayList<>();
		for (Map.Entry<String, QuerySession> entry : sessionContext.entrySet()) {
			QuerySession session = entry.getValue();
			// putSession requires a non-null access id when the session is inserted; a null
			// argument matches no session.
			if (session.getAccessid().equals(accessId)) {
				sessions.add(session);
			}
		}
		
		return sessions;
	}
	
	public static List<QuerySession> getExpiredSession() {
		
		List<QuerySession> sessions = new ArrayList<>();
		long currentTime = System.currentTimeMillis();
		for (Map.Entry<String, QuerySession> entry : sessionContext.entrySet()) {
			QuerySession session = entry.getValue();
			// 1000 * 60 * 60 = 3,600,000 ms, one hour, which fits in an int. A session last
			// touched at 0 is expired at 3,600,000.
			if (currentTime - session.getLasttime() >= 1000 * 60 * 60) {
				sessions.add(session);
			}
		}
		
		return sessions;
	}
	
	public static boolean isClosed(QuerySession session) {
		
		// A missing session counts as closed, so callers can pass a lookup result straight in.
		if (session == null || QueryStatus.CLOSED == session.getStatus()) {
			return true;
		}
		return false;
	}
	
	//----------------------------------------------------------------------------------
	
	private String accessid;
	private String queryid;
	private TaskType tasktype;
	
	private long lasttime; // 更新时刻，超过1小时清理
	private QueryStatus status;
	
	/**
	 * Because it is a TreeMap, getConditions returns the conditions in ascending position order.
	 */
	private Map<Integer, SearchCondition> conditionMap = new TreeMap<>(); // 按顺序编号
	private Map<Integer, QueryOffset> offsetMap = new TreeMap<>();//查询进度
	
	private SocketConnection sconnection;//缓存socket
	private TransportReceiver transporter;//缓存socket
	private boolean shortSocket;
	
	/**
	 * Named hit counters, printed in key order by printStat.
	 */
	private Map<String, MyCount> statMap = new TreeMap<>();
	
	public static class SocketConnection {
		
		private Socket socekt;
		private OutputStream out;
		private InputStream in;
		
		public Socket getSocekt() {
			return socekt;
		}
		public void setSocekt(Socket socekt) {
			this.socekt = socekt;
		}
		public OutputStream getOut() {
			return out;
		}
		public void setOut(OutputStream out) {
			this.out = out;
		}
		public InputStream getIn() {
			return in;
		}
		public void setIn(InputStream in) {
			this.in = in;
		}
		
	}
	
	/**
	 * A new session starts OPENED with lasttime set to now; it is not visible to lookups until
	 * putSession.
	 */
	public QuerySession(String accessid, String queryid, TaskType tasktype, boolean shortSocket) {
		this.accessid = accessid;
		this.queryid = queryid;
		this.tasktype = tasktype;
		this.lasttime = System.currentTimeMillis();
		this.status = QueryStatus.OPENED;
		this.shortSocket = shortSocket;
	}

	public String getAccessid() {
		return accessid;
	}

	public void setAccessid(String accessid) {
		this.accessid = accessid;
	}

	public String getQueryid() {
		return queryid;
	}

	public void setQueryid(String queryid) {
		this.queryid = queryid;
	}

	public TaskType getTasktype() {
		return tasktype;
	}

	public void setTasktype(TaskType tasktype) {
		this.tasktype = tasktype;
	}

	public long getLasttime() {
		return lasttime;
	}

	public void setLasttime(long lasttime) {
		this.lasttime = lasttime;
	}

	public QueryStatus getStatus() {
		return status;
	}

	public void setStatus(QueryStatus status) {
		this.status = status;
	}
	
	public SearchCondition getCondition(int position) {
		return conditionMap.get(position);
	}
	
	public void setCondition(int postion, SearchCondition condition) {
		this.conditionMap.put(postion, condition);
	}
	
	public QueryOffset getOffset(int position) {
		return offsetMap.get(position);
	}
	
	public void setOffset(int position, QueryOffset offset) {
		this.offsetMap.put(position, offset);
	}
	
	public List<SearchCondition> getConditions() {
		
		return new ArrayList<>(conditionMap.values());
	}
	
	/**
	 * Only the counts are compared: any missing offset means not done. For example, three
	 * conditions and two offsets give false. With no conditions and no offsets the result is true.
	 */
	public boolean allCompleted() {
		if (offsetMap.size() < conditionMap.size()) {
			return false;
		}
		for (QueryOffset offset : offsetMap.values()) {
			if (!offset.getCompleted()) {
				return false;
			}
		}
		return true;
	}
	
	public SocketConnection getSconnection() {
		return sconnection;
	}

	public void setSconnection(SocketConnection sconnection) {
		this.sconnection = sconnection;
	}

	public TransportReceiver getTransporter() {
		return transporter;
	}

	public void setTransporter(TransportReceiver transporter) {
		this.transporter = transporter;
	}

	public boolean isShortSocket() {
		return shortSocket;
	}

	public void setShortSocket(boolean shortSocket) {
		this.shortSocket = shortSocket;
	}

	/**
	 * A counter is created on first use, so any key can be incremented without setup.
	 */
	public void incrementStat(String key) {
		MyCount count = statMap.get(key);
		if (count == null) {
			count = new MyCount();
			statMap.put(key, count);
		}
		count.increment();
	}
	
	/**
	 * Nothing is logged for a session that recorded no counters.
	 */
	public void printStat() {
		if (statMap.isEmpty()) {
			return;
		}
		log.info(queryid + "------>");
		Iterator<Map.Entry<String, MyCount>> iter = statMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, MyCount> entry = iter.next();
			log.info(entry.getKey() + "\t" + entry.getValue());
		}
	}
	
	/**
	 * Hashing and equality use only the query id, matching the key of the session map.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((queryid == null) ? 0 : queryid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QuerySession other = (QuerySession) obj;
		if (queryid == null) {
			if (other.queryid != null)
				return false;
		} else if (!queryid.equals(other.queryid))
			return false;
		return true;
	}
	
	
}
