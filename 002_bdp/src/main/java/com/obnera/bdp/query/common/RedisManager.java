/*
 * Gives static access to a Redis mapping between IMSI and phone numbers through a Jedis pool. The
 * static initializer builds either a plain JedisPool or, when sharded is true, a ShardedJedisPool,
 * using the Redis host and port from QueryConstant; with sharded false only the plain pool is
 * built. Lookup methods borrow one connection, read keys and return it. On
 * JedisConnectionException the connection goes back as broken, so it is not reused, and the
 * exception is rethrown. putMapping loads IMSI and phone pairs from a text file into Redis in both
 * directions, and main runs it on one file or on every entry of a directory.
 */
package com.obnera.bdp.query.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisManager {
	
	private static Logger logger = Logger.getLogger(RedisManager.class);
	private static JedisPool jedisPool;
	private static ShardedJedisPool shardedJedisPool; 
	/**
	 * Connection timeout in milliseconds, passed to both pool kinds.
	 */
	private static int timeout = 20000;
	private static boolean sharded = false;
	
	static {
		try {
			// A setup failure is only logged, which leaves the pool field null for later calls.
			if(sharded) {
				initialShardedPool();
			} else {
				initialPool();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private static void initialPool() {
		// The pool allows at most 50 active and 10 idle connections, a borrow waits up to 1000 ms,
		// and connections are not checked on borrow.
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxActive(50);
		config.setMaxIdle(10);
		config.setMaxWait(1000L);
		config.setTestOnBorrow(false);
		jedisPool = new JedisPool(config, QueryConstant.REDIS_HOST, QueryConstant.REDIS_PORT, timeout);
	}
	
	private static void initialShardedPool() {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxActive(50);
		config.setMaxIdle(10);
		config.setMaxWait(1000L);
		config.setTestOnBorrow(false);
		List<JedisShardInfo> shards = new ArrayList<>();
		shards.add(new JedisShardInfo(QueryConstant.REDIS_HOST, QueryConstant.REDIS_PORT, timeout, "redis01"));
		shardedJedisPool = new ShardedJedisPool(config, shards);
	}
	
	
	/**
	 * 根据手机号码查询IMSI,多个结果以逗号分隔
	 * @param phones
	 * @return
	 */
	@Deprecated
	public static String getImsiByPhone(String[] phones) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			StringBuilder sb = new StringBuilder();
			// A failing key is logged and skipped so that the remaining phones are still looked
			// up, unless the connection itself fails.
			for (String phone : phones) {
				try {
					String imsi = jedis.get(phone);
					if (imsi != null && !"".equals(imsi)) {
						sb.append(imsi).append(",");
					} else {
						logger.info(phone + "  MSISDN查询无数据！");
					}
				} catch (JedisConnectionException e) {
					throw e;
				} catch (Exception e) {
					logger.warn("redis查询出错：" + e.toString());
				}
			}
			String tmp = sb.toString();
			// Strips the trailing comma, so "123,456," becomes "123,456". When nothing was found
			// the builder is empty and null is returned.
			if (tmp.length() > 1) {
				return tmp.substring(0, tmp.length() - 1);
			} else {
				return null;
			}
		} catch (JedisConnectionException e) {
			if (jedis != null) {
				jedisPool.returnBrokenResource(jedis);
				jedis = null;
			}
			throw e;
		} finally {
			// A usable connection goes back to the pool even when a lookup throws.
			if (jedis != null) {
				jedisPool.returnResource(jedis);
			}
		}
	}

	/**
	 * Returns the stored value as is, or null for a missing key.
	 */
	public static String getMappingValue(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			return jedis.get(key);
		} catch (JedisConnectionException e) {
			if (jedis != null) {
				jedisPool.returnBrokenResource(jedis);
				jedis = null;
			}
			throw e;
		} finally {
			if (jedis != null) {
				jedisPool.returnResource(jedis);
			}
		}
	}
	
	/**
	 * 分片后的查询
	 */
	public static String getShardMappingValue(String key) {
		// Depends on shardedJedisPool, which the static initializer builds only when sharded is
		// true.
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			return shardedJedis.get(key);
		} finally {
			if (shardedJedis != null) {
				shardedJedisPool.returnResource(shardedJedis);
			}
		}
	}

	/**
	 * The result lines up with keys by index. Missing or empty values stay null in their slot, so
	 * keys {a, b} with only b stored give {null, valueOfB}.
	 */
	public static String[] getMappingValueArr(String[] keys) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			String[] valueArr = new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				String value = jedis.get(key);
				if (value != null && !"".equals(value)) {
					valueArr[i] = value;
				}
			}
			return valueArr;
		} catch (JedisConnectionException e) {
			if (jedis != null) {
				jedisPool.returnBrokenResource(jedis);
				jedis = null;
			}
			throw e;
		} finally {
			if (jedis != null) {
				jedisPool.returnResource(jedis);
			}
		}
	}

	public static void putMapping(File file) {
		BufferedReader reader = null;
		Jedis jedis = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			jedis = jedisPool.getResource();
			
			String line = null;
			int count = 0;
			while((line = reader.readLine()) != null) {
				// Splits on single whitespace characters with limit -1. Two spaces in a row yield
				// an empty field, so the IMSI and phone columns must be separated by exactly one
				// whitespace character.
				String[] datas = line.trim().split("\\s", -1);
				if(datas.length < 2) continue;
				// Every 'F' is removed first, and the line is then skipped unless exactly 15
				// digits remain.
				String imsi = datas[0].replace("F", "");
				if(!imsi.matches("\\d{15}")) continue;
				String phone = datas[1].replace("F", "");
				// Only the leading "86" is removed: "86123" becomes "123".
				if(phone.startsWith("86")) phone = phone.replaceFirst("86", "");	//添加key为phone的数据
				// Writing both directions lets either value be looked up by the other; any
				// existing keys are overwritten.
				jedis.set(phone, imsi);
				jedis.set(imsi, phone);		//添加key为imsi的数据
				count ++;
				// Progress is logged once per 100000 accepted lines.
				if(count % 100000 == 0) {
					logger.info("已读取文件" + file.getName() + "行数：" + count);
				}
			}
			logger.info("读取文件" + file.getName() + "总行数：" + count);
		} catch (Exception e) {
			logger.warn("读取文件" + file.getName() + "出错：", e);
		} finally {
			// The connection and reader are released even after an error, and failures while
			// releasing are only logged.
			if (jedis != null) {
				try {
					jedisPool.returnResource(jedis);
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		File f = new File(args[0]);
		// A path that is not a regular file is treated as a directory, and its entries are loaded
		// in listFiles order, which is unspecified.
		if (!f.isFile()) {
			for (File file : f.listFiles()) {
				logger.info("读取IMSI-MSISDN文件:" + file.getPath());
				putMapping(file);
			}
		} else {
			putMapping(f);
		}
	}
}
