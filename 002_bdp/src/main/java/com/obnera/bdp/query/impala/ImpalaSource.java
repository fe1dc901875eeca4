/*
 * Keeps a pool of Impala JDBC connections, one per configured host, in a concurrent queue filled
 * when the class loads. getConnection takes a connection from the queue, calling init to refill it
 * when empty. It reopens the connection if closed, switches it to the requested database, and
 * retries with other pooled connections up to three times. putConnection returns a connection to
 * the queue. A failure while filling the pool at class load becomes a RuntimeException, so the
 * class cannot be initialized.
 */
package com.obnera.bdp.query.impala;

import com.obnera.bdp.query.common.QueryConstant;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImpalaSource {
	
	private static final Log log = LogFactory.getLog(ImpalaSource.class);
	
	private static final String jdbcDriverName = "org.apache.hive.jdbc.HiveDriver";
    private static final String jdbcUrlPrefix = "jdbc:hive2://";
    private static final String jdbcUrlSuffix = ":21050/;auth=noSasl";
    /**
     * Number of failed attempts getConnection allows before rethrowing the last error.
     */
    private static final int maxTimes = 3;
    
    /* Impala的连接队列 */
    private static final ConcurrentLinkedQueue<ImpalaConnectionPoint> connections;
    
    static{
    	connections = new ConcurrentLinkedQueue<ImpalaConnectionPoint>();
    	try {
			init();
		} catch (Exception e) {
			log.warn("创建Impala连接失败", e);
			throw new RuntimeException(e);
		}
    }
    
    /**
     * 初始化Impala连接队列
     * （1） 加载JDBC驱动
     * （2） 创建连接
     * @throws Exception 
     */
    private static synchronized void init() throws Exception{
    	// Returns early when connections are present, so a caller from getConnection that waited
    	// on the lock does not add a second set.
    	if(!connections.isEmpty()){
    		return;
    	}
    	List<String> hosts = getImpalaHosts();
    	log.debug("******impala hosts:" + hosts);
    	// An error on any host stops the loop and propagates, keeping the connections already
    	// added.
    	for(String host:hosts){
    		String jdbcUrl = jdbcUrlPrefix+host+jdbcUrlSuffix;
    		ImpalaConnectionPoint connection = createConnection(jdbcUrl);
    		connections.add(connection);
    	}
    	log.debug("******impala connection inited");
    }
    
    /**
     * 获取Impala集群部署的节点
     */
    private static List<String> getImpalaHosts(){
    	List<String> hosts = new ArrayList<String>();
    	String[] hostNames = QueryConstant.getProperty("impala.server.host").split(",");
    	for(String hostS:hostNames){
    		String[] hostPair = hostS.split("-");
    		// A dashed entry is a numbered range: "slave01-slave12" gives prefix slave, low 1,
    		// high 12 and width 2, expanding to slave01 through slave12.
    		if(hostPair.length >= 2){
    			String hostPrefix = hostPair[0].replaceAll("\\d+$", "");
        		String hostSuffixLowS = hostPair[0].replaceFirst(".*\\D+","");
        		int hostSuffixLow = Integer.parseInt(hostSuffixLowS);
        		int hostSuffixHigh = Integer.parseInt(hostPair[1].replaceFirst(".*\\D+", ""));
        		// Pads to the width of the low suffix, so leading zeros are kept.
        		String format = "%0" + hostSuffixLowS.length() + "d";
        		for(int suffix = hostSuffixLow;suffix <= hostSuffixHigh;suffix++){
        			hosts.add(hostPrefix+String.format(format, suffix));
        		}
    		}else{
    			// An entry without a dash is used as it is.
    			hosts.add(hostS);
    		}
    	}
    	return hosts;
    }
    
    /**
     * 根据jdbcUrl创建Impala JDBC连接
     * @throws Exception 
     */
    private static ImpalaConnectionPoint createConnection(String jdbcUrl) throws Exception{
    	// Loading the Hive JDBC driver class registers it with DriverManager.
    	Class.forName(jdbcDriverName);
    	Connection connection = DriverManager.getConnection(jdbcUrl);
    	ImpalaConnectionPoint poolConnection = new ImpalaConnectionPoint(jdbcUrl,connection);
    	return poolConnection;
    }
    
    /**
     * 获取一个Impala连接
     * @throws Exception 
     */
    public static ImpalaConnection getConnection(String database) throws Exception{
    	ImpalaConnectionPoint connection = connections.poll();
    	// Another caller may take what init() has just added; init() refills an empty pool or throws.
    	while(connection == null){
    		init();
    		connection = connections.poll();
    	}
    	int tryTimes = 0;
    	while(true){
    		try{
    			// A closed connection is replaced by a new one to the same URL.
    			if(connection.isClosed()){
    				connection = createConnection(connection.getJdbcUrl());
    			}
    			ImpalaConnection impalaConnection = new ImpalaConnection(connection);
    			impalaConnection.execute("use " + database);
    			return impalaConnection;
    		}catch(Exception e){
    			tryTimes += 1;
    			log.warn("------>重试连接次数" + tryTimes);
    			// The failed connection goes back to the queue before another is taken, so the
    			// pool keeps its size.
    			connections.offer(connection);
    			if(tryTimes >= maxTimes){
    				throw e;
    			}
    			connection = connections.poll();
    			// With the queue empty there is nothing to retry with, so the error is rethrown at
    			// once.
    			if(connection == null){
    				throw e;
    			}
    		}
    	}
    }
    
    /**
     * 将连接放回连接队列
     */
    protected static void putConnection(ImpalaConnectionPoint connection){
    	connections.offer(connection);
    }
    
    /**
     * Prints the host names a range entry expands to, using the same steps as getImpalaHosts.
     */
    public static void main(String[] args) throws Exception {
    	String[] hostPair = "slave01-slave12".split("-");
		String hostPrefix = hostPair[0].replaceAll("\\d+$", "");
		String hostSuffixLowS = hostPair[0].replaceFirst(".*\\D+","");
		int hostSuffixLow = Integer.parseInt(hostSuffixLowS);
		int hostSuffixHigh = Integer.parseInt(hostPair[1].replaceFirst(".*\\D+", ""));
		String format = "%0" + hostSuffixLowS.length() + "d";
		for(int suffix = hostSuffixLow;suffix <= hostSuffixHigh;suffix++){
			System.out.println(hostPrefix+String.format(format, suffix));
		}
	}

}
