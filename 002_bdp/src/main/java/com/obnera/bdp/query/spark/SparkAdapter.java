/*
 * Keeps one TCP connection open to a Spark-side process and runs queries over it as JSON lines,
 * one request and one response each. startupConnection must run first. It starts
 * ConnectionService, which listens on a loopback port and keeps only the newest client socket, and
 * InputHandler, which reads response lines. submitQuery registers an AsyncQuery under a fresh
 * queryId, writes the request and blocks until InputHandler finds that queryId in a response and
 * fills the same cache with rows or an error. The socket, streams and writers are shared by these
 * threads and are swapped or written while holding the singleton's monitor.
 */
package com.obnera.bdp.query.spark;

import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.handle.AsyncQueryCoordinator;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

import java.util.Base64;

/**
 * @Description:用于query模块spark查询交互适配器
 * 异步查询的队列管理
 * sql提交参数（tabName、sql语句、startTime、endTime、startRow、queryId等
 * 结果数据json型（行列数据、错误信息、queryId）命令执行超时时间
 */
public class SparkAdapter {
	private static final Logger log = Logger.getLogger(SparkAdapter.class);
	/**
	 * Created eagerly; synchronized methods lock this same object, so they share one monitor with
	 * the synchronized(instance) blocks.
	 */
	private static SparkAdapter instance = new SparkAdapter();
	
	private SparkAdapter(){}
	
	public static SparkAdapter getInstance(){
		return instance;
	}

	private static ObjectMapper objMapper = new ObjectMapper();
	
	/**
	 * 自行建立网络连接
	 */
	private OutputStream out = null;
	private InputStream in = null;
	private PrintWriter pw = null;
	/**
	 * Volatile because InputHandler reads br without the lock while ConnectionService replaces it
	 * on each new connection.
	 */
	private volatile BufferedReader br = null;
	/**
	 * 使用网络连接方式提交查询条件并返回查询结果
	 */
	public QueryResult<DataRecord> submitQuery(CtlMsg tabMsg, TimeScope timeScope, String sql, long regionStart, int regionLimit) throws Exception {
		//发出异步命令并注册获取回调的监听
		String queryId = null;
		try{
			Map<String,Object> requestMap = new HashMap<String,Object>();
			requestMap.put("table", tabMsg.tableCode);
			requestMap.put("startTime", timeScope.getScope().getFirst());
			requestMap.put("endTime", timeScope.getScope().getSecond());
			Base64.Encoder encoder = Base64.getMimeEncoder();
			// The MIME encoder splits its output into lines joined by CRLF; the JSON writer
			// escapes those characters, so the request still goes out as a single println line.
			requestMap.put("sql", encoder.encodeToString(sql.getBytes()));//sql语句用base64进行编码，以免字段多引起的异常字符
			queryId  = AsyncQueryCoordinator.generateQueryId();
			requestMap.put("queryId", queryId);
			requestMap.put("startRow", regionStart);//偏移
			requestMap.put("limit", regionLimit);//限制数
			
			AsyncQueryCoordinator.AsyncQuery<DataRecord> queryCache = new AsyncQueryCoordinator.AsyncQuery<DataRecord>();
			// The cache is registered before the request is written, so a response that arrives
			// quickly still finds its queryId.
			AsyncQueryCoordinator.put(queryId, queryCache);
			
			String requestJson = objMapper.writeValueAsString(requestMap);
			log.info("submit requestJson:"+requestJson);
			
			// Holding the lock stops two submits from interleaving their lines and stops a write
			// while ConnectionService swaps pw; a null pw means no client has connected yet.
			synchronized (instance) {
				if(pw != null) {
					pw.println(requestJson);
					pw.flush();
				} else {
					throw new Exception("spark服务未连接");
				}
			}
			// Blocks for up to QUERY_TIMEOUT (1,200,000 ms); InputHandler calls notifyRequest or
			// notifyRequestError on this same cache object when the matching response line
			// arrives.
			queryCache.waitResponse(SparkConstant.QUERY_TIMEOUT);
			log.info(queryId+" wait stopped");
			return queryCache.getQueryResult();
		} finally {
			// Runs on success, error or timeout; once the id is gone, a late response for it is
			// dropped by InputHandler as an unknown callback.
			if(queryId != null){
				AsyncQueryCoordinator.remove(queryId);
			}
		}
	}
	
	/**
	 * Set once both threads are started and reset only when the server socket closes without
	 * error; while it is true, startupConnection does nothing.
	 */
	private volatile Boolean running = false;
	private volatile InputHandler inputHandler = null;
	private ServerSocket server = null; //创建服务器
    private Socket socket = null; //定义服务器端的轿厢
	
	public synchronized void startupConnection(){
		// A port of zero or less (-1 when the property is absent) leaves the Spark connection
		// disabled.
		if(SparkConstant.LOCAL_CONNECTION_PORT <= 0) return;
		if(running) {
			log.warn("ConnectionService is running");
			return;
		}
		log.info("*********startup ConnectionService");
		new ConnectionService().start();
		inputHandler = new InputHandler();
		inputHandler.start();
		running = true;
	}
	
	public synchronized void shutdownConnection(){
		// The streams are closed but not set to null; ConnectionService keeps accepting, and the
		// next client replaces them.
		if (pw != null){
			pw.close();
		}
		//线程死循环BufferedReader issue异常
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
		}
	}
	
	public synchronized void shutdownServer(){
		// Closing the server makes the blocked accept throw, which ends ConnectionService. After
		// that, a new startupConnection creates a fresh InputHandler, and the old handler leaves
		// its loop because the field no longer points to it.
		shutdownConnection();
		if (server != null) {
			try {
				server.close();
				running = false;
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
		}
	}
	
	private class ConnectionService extends Thread {
		@Override
		public void run() {
			try {
				// Binds to loopback only, with a backlog of 50, so only processes on the same host
				// can connect.
				server = new ServerSocket(SparkConstant.LOCAL_CONNECTION_PORT, 50, java.net.InetAddress.getLoopbackAddress()); //创建Socket对象
				
				int count=0;
				while (true) {
					Socket socketNew = server.accept();
					// The old socket is closed and all four stream fields are swapped in one
					// locked step, so a submit never sees a mix of the old and new connection.
					synchronized (instance) {
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException e) {
								log.warn(e.getMessage(), e);
							}
						}
						socket = socketNew;//只保持最新建立的一个轿厢的连接
						out = socket.getOutputStream();//获取该轿厢的输出流
						in = socket.getInputStream();//获取该轿厢的输入流
						pw = new PrintWriter(new OutputStreamWriter(out));
						br = new BufferedReader(new InputStreamReader(in));
					}
					log.info("count:"+(++count)+" spark connected:"+socketNew.getRemoteSocketAddress());
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} 
		}
	}

	private class InputHandler extends Thread{

		private Base64.Decoder decoder = Base64.getMimeDecoder();
		
		@Override
		public void run(){
			try {
				String msg = null;
				AsyncQueryCoordinator.AsyncQuery<DataRecord> queryCache = null;
				// The loop runs only while this thread is the one stored in inputHandler.
				while (inputHandler == this) {
					try {
						// Before any client connects, br is null and readLine throws
						// NullPointerException. That case is not logged and, like a closed stream,
						// waits 3 s and then reads from whatever br holds then.
						msg = br.readLine();
						if(msg == null) {
							log.warn("response null");
							Thread.sleep(3000);
							continue;//连接断开，等新连接
						}
					} catch (Exception e) {
						if(!(e instanceof NullPointerException)) {
							log.warn(e.getMessage());
						}
						Thread.sleep(3000);
						continue;
					}
					try {
						// Cleared for each message so that a parse failure before the lookup is
						// not reported to the previous message's query.
						queryCache = null;
						Map<String,Object> map = objMapper.readValue(msg, Map.class);
						
						String queryId = (String) map.get("queryId");
						// A response with no queryId, or one whose query already finished or timed
						// out, is dropped.
						if(queryId == null || ((queryCache = AsyncQueryCoordinator.get(queryId)) == null)){
							log.warn("无效查询回调");
							continue;
						}
						//是否异常
						String error = (String) map.get("error");
						if(error != null){
							queryCache.notifyRequestError(new Exception(error));
							continue;
						}

						//解析结果行
						String takeTime = String.valueOf(map.get("takeTime"));
						log.info(queryId +" 分步查询耗时:"+takeTime+"s");
						QueryResult<DataRecord> queryResult = new QueryResult<DataRecord>();
						List<Map<String,String>> rowMaps = (List<Map<String, String>>) map.get("rows");
						List<DataRecord> records = new ArrayList<DataRecord>();
						// A missing rows list throws here, and the catch passes that error to the
						// waiting query. A null value stays null; any other value is MIME-Base64
						// decoded with the platform charset.
						for (Map<String, String> rowMap : rowMaps) {
							Iterator<Map.Entry<String, String>> iter = rowMap.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry<String, String> entry = iter.next();
								String value = entry.getValue();
								if(value != null) {
									entry.setValue(new String(decoder.decode(value)));//解码
								}
							}
							records.add(new DataRecord(rowMap));
						}
						queryResult.setRows(records);
						
						queryCache.notifyRequest(queryResult);
					} catch (Exception e) {
						log.info("Spark response:"+msg);
						log.warn("InputHandler failed", e);
						// queryCache is set only when the queryId lookup succeeded, so a malformed
						// line with no known query is only logged.
						if (queryCache != null) {
							queryCache.notifyRequestError(e);
						}
					}
				}
			} catch (Exception e) {
				log.error("InputHandler close", e);
			} 
		}
	}
}
