/*
 * Central settings for the query service. Thread-pool sizes, timeouts, cache multipliers and
 * ZooKeeper paths are fixed values, while the service port, cache settings, web-service address
 * and Redis endpoint are read once from queryConf.properties in the static initializer. Any
 * failure while loading or parsing is logged and rethrown as RuntimeException, so the first use of
 * the class fails with an initialization error. getProperty exposes the same loaded Properties for
 * keys that have no field of their own.
 */
package com.obnera.bdp.query.common;

import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.util.BytesSplitter;

import java.net.InetAddress;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryConstant {

	private final static Log log = LogFactory.getLog(QueryConstant.class);
	/**
	 * Kept after static initialization so that getProperty can answer any key.
	 */
	private static final Properties properties;
	public static final int SOCKET_PORT;
	/**
	 * WS_ADDRESS and WS_PORT are not final; they stay null and 0 when query.ws.address is missing
	 * or is the literal text "null".
	 */
	public static String WS_ADDRESS;
	public static int WS_PORT;

	/**
	 * These are boxed bounds of one byte; 0xff cast to byte is -1 as a signed Java value.
	 */
	public final static Byte MIN_BYTE = (byte) 0;
	public final static Byte MAX_BYTE = (byte) 0xff;

	public static final int scanCaching = 200;
	/**
	 * 50 * 1024 = 51200 bytes for each socket buffer.
	 */
	public static final int receiveBufferSize = 50 * 1024;
	public static final int sendBufferSize = 50 * 1024;
	/**
	 * These values are in milliseconds: 20 minutes here, one hour for sessionExpire, 15 minutes
	 * for inspectInterval and 20 minutes for queryTimeout.
	 */
	public static final int socketTimeout = 20 * 60 * 1000;
	public static final int sessionCapacity = 10000;
	public static final long sessionExpire = 60 * 60 * 1000L;
	public static final long inspectInterval = 15 * 60 * 1000L;
	public static final long queryTimeout = 20 * 60 * 1000L;

	public static final boolean cacheQuery;
	public static final int cacheCapacity; 
	public static final String cacheLocaldir;
	public static final int cacheGetMutiplier = 5;
	public static final int cacheGetMax = 100000;
	public static final int cacheMutiplier = 10;
	public static final int cacheUnitMutiplier = 3;
	/**
	 * 5000 * 3 = 15000.
	 */
	public static final int cacheUnitMaxSize = 5000 * cacheUnitMutiplier;

	public static final Integer socketCorePoolSize = 200;
	public static final Integer socketMaximumPoolSize = 300;
	public static final Long socketKeepAliveSeconds = 300L;
	public static final Integer socketMaximumQueueSize = 5;

	public static final Integer handleCorePoolSize = 5;
	public static final Integer handleMaximumPoolSize = 10;
	public static final Long handleKeepAliveSeconds = 300L;
	public static final Integer handleMaximumQueueSize = 200;

	public static final Integer queryCorePoolSize = 50;
	public static final Integer queryMaximumPoolSize = 80;
	public static final Long queryKeepAliveSeconds = 300L;
	public static final Integer queryMaximumQueueSize = 20;

	public static final Integer splitQueryCorePoolSize = 100;
	public static final Integer splitQueryMaximumPoolSize = 120;
	public static final Long splitQueryKeepAliveSeconds = 300L;
	public static final Integer splitQueryMaximumQueueSize = 50;

	public static final int bgThreads = 10;
	public static final int smsThreads = 5;
	public static final int identityThreads = 5;
	public static final int cellThreads = 6;
	public static final int indexThreads = 3;
	public static final int indexCachedPeriods = 2;
	public static final int dataThreads = 20;
	public static final int segmentThreads = 10;
	public static final boolean segmentByRegion = true;

	public static final int solrThreads = 6;
	public static final int impalaThreads = 1;
	
	public static final Integer exchangeSize = 50;
	/**
	 * Takes the same value as exchangeSize, which is 50.
	 */
	public static final Integer replyBatchSize = exchangeSize;
	public static final Integer replyCacheSize = 10;
	public static final Integer replyCorePoolSize = 50;
	public static final Integer replyMaximumPoolSize = 80;
	public static final Long replyKeepAliveSeconds = 300L;
	public static final Integer replyMaximumQueueSize = 30;
	
	public static final int dbBatchSize = 100;

	public static final int INDEX_GET_LIMIT = 200;

	public static final String ZK_HBASE_INDEX_PATH = "/loadToHBase/index";
	public static final String ZK_SOLR_NODES_PATH = "/solr/live_nodes";
	public static final String ZK_SOLR_COLLECTIONS_PATH = "/solr/collections";
	// solr载入的表状态zk节点
	public static final String ZK_SOLR_CATEGORY_PATH = "/loadToHBase/solr/load";

	public static final byte[] SEP_BYTES;
	public static final byte[] LINE_SEP_BYTES;

	public static final String REDIS_HOST;
	public static final int REDIS_PORT;

	static {
		try {
			properties = CommonConfig.getProperties("queryConf.properties");
			SOCKET_PORT = Integer.parseInt(properties.getProperty("query.service.port"));
			
			String cacheCapacityValue = properties.getProperty("query.cache.capacity");
			// A missing query.cache.capacity gives 0, which also turns cacheQuery off. A
			// non-numeric value throws and stops class initialization.
			cacheCapacity = cacheCapacityValue != null ? Integer.parseInt(cacheCapacityValue) : 0;
			cacheQuery = cacheCapacity > 0;
			cacheLocaldir = properties.getProperty("query.cache.localdir");
			
			String wsAddress = properties.getProperty("query.ws.address");
			// The literal "local" resolves to this host's IP address. Only in this branch must
			// query.ws.port be present and numeric, and only here are the ports logged.
			if (wsAddress != null && !"null".equals(wsAddress)) {
				if (!"local".equals(wsAddress)) {
					WS_ADDRESS = wsAddress;
				} else {
					WS_ADDRESS = InetAddress.getLocalHost().getHostAddress();
				}
				WS_PORT = Integer.parseInt(properties.getProperty("query.ws.port"));
				log.info("*********Socket:" + SOCKET_PORT);
				log.info("*********WS:" + WS_ADDRESS + ":" + WS_PORT);
			}
			
			REDIS_HOST = properties.getProperty("redis.server.host");
			// Unlike the cache capacity, the Redis port is mandatory: a missing key makes parseInt
			// throw.
			REDIS_PORT = Integer.parseInt(properties.getProperty("redis.server.port"));
			
			SEP_BYTES = BytesSplitter.hexStringToBytes("03ff");
			LINE_SEP_BYTES = BytesSplitter.hexStringToBytes("03fe0d0a");
			log.info("*********QueryConstant init");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static void main(String[] args) {
	}

}
