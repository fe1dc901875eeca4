/*
 * Holds cluster-wide constants: time intervals, HBase column and index names, file suffixes and
 * config keys, plus values that a static initializer fills once from CommonConfig and the local
 * host. The initializer reads the control directory, host address and name, ZooKeeper quorum and
 * HBase index-table settings. Any failure there is logged and rethrown, so the class cannot
 * initialize. The static methods only pass table and collection naming on to HTableType and
 * SCollectionType, by table code and time.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.config.TableConfigGroup;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 常量
 *
 */
@SuppressWarnings("deprecation")
public class ClusterConstant {
	private static final Log log = LogFactory.getLog(ClusterConstant.class);
	
	/*主机IP*/
	public static String HOST_ADDRESS = null;
	/*主机名称*/
	public static String HOST_IDENTITY = null;
	//ZK
	public static final String ZK_QUORUM;//通过CommonConfig初始化
	public static final int ZK_TIMEOUT = 500000;
	/* 控制点 */
	private static final String controlPointDate = "2000-01-03";
	/**
	 * Epoch milliseconds of controlPointDate parsed in the JVM default time zone, so its value
	 * shifts with that zone.
	 */
	public static final long CONTROL_POINT;
	/**
	 * 24 × 3,600,000 = 86,400,000 ms; the long suffix keeps the derived intervals in long
	 * arithmetic, e.g. YEAR_INTERVAL = 365 × 86,400,000 = 31,536,000,000, beyond int range.
	 */
	public static final long DAY_INTERVAL = 24 * 3600000l;
	public static final long WEEK_INTERVAL = 7 * DAY_INTERVAL;
	public static final long YEAR_INTERVAL = 365 * DAY_INTERVAL;
	public static final long HBASE_Q_PERIOD = DAY_INTERVAL;//hbase queue分区跨越周期值
	/**
	 * 86,400,000 / 288 = 300,000 ms, i.e. five minutes.
	 */
	public static final long HIVE_REGION_PERIOD = DAY_INTERVAL / 288;//hive文件分区跨越周期值
	public static final long HBASE_INDEX_PERIOD = HIVE_REGION_PERIOD;//hbase索引归档定时周期值
	public static final String defaultHiveRootPath = "/user/hive/warehouse/";
	public static final String hiveDatabaseSuffix = ".db";
	/**
	 * Replaced in the static block when ctl.directory is set.
	 */
	public static String CTL_PATH_ROOT = "/cluster/ctls/"; //默认控制表/错误文件路径根目录
	//hbase索引类型及索引表配置
	public static HIndexType HBASE_INDEX_TYPE = null;
	public static final String INDEX_HTABLE_NAME_BASE;
	public static final TimePeriod INDEX_HTABLE_PERIOD;
	public static final int INDEX_HTABLE_REGIONS;
	public static final int INDEX_HTABLE_COUNT;
	//hbase固定的hbase列
	public static final String COMPLEX_FAMILY_NAME = "f0";
	public static final byte[] COMPLEX_FAMILY_BYTES = Bytes.toBytes(COMPLEX_FAMILY_NAME);
	public static final String COMPLEX_COLUMN_NAME = "0";
	public static final byte[] COMPLEX_COLUMN_BYTES = Bytes.toBytes(COMPLEX_COLUMN_NAME);
	//非标准索引名(both)
	public static final String INDEX_COLUMN_NAME = "0";
	public static final byte[] INDEX_COLUMN_BYTES = Bytes.toBytes(INDEX_COLUMN_NAME);
	//索引表索引key属性值
	public static final String INDEX_POSITION_KEY = "INDEX_POSITION";
	public static final String INDEX_COPROCESSOR_KEY = "INDEX_COPROCESSOR";
	public static final String INDEX_STARTTIME_KEY = "INDEX_STARTTIME";
	public static final String INDEX_ENDTIME_KEY = "INDEX_ENDTIME";
	//hbase批量写处理缓冲大小(5M)
	public static final int WRITE_BF_SIZE = 5242880;
	public static final String HASH_COLUMN = "104,103";//hash索引字段(从1开始)
	/*控制文件传输指令接收*/
	public static final String SERVER_HOST_KEY = "load.server.host";
	//数据文件传输端口
	public static final String SERVER_COLLECT_PORT_KEY  = "load.server.collect.port";
	//数据文件后缀
	public static final String DAT_AGG_SUFFIX = ".agg";
	public static final String DAT_QUEUE_SUFFIX = ".queue";
	public static final String DAT_DONE_SUFFIX = ".done";
	public static final String TMP_SUFFIX = ".tmp";
	public static final String DAT_SUFFIX = ".dat";
	public static final String CTL_SUFFIX = ".ctl";
	
	static {
		try {
			// ctl.directory is optional; when it is absent the default root above is kept.
			String ctlPathRoot =CommonConfig.getProperty("ctl.directory");
			if(ctlPathRoot != null){
				CTL_PATH_ROOT = ctlPathRoot;
			}
			log.info("*********CtlDirectory:" + CTL_PATH_ROOT);

			// Resolving the local host can throw UnknownHostException, which fails initialization
			// through the catch below.
			HOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
			HOST_IDENTITY = InetAddress.getLocalHost().getHostName();

			ZK_QUORUM = CommonConfig.getProperty("zookeeper.quorum");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			CONTROL_POINT = df.parse(controlPointDate).getTime();
			// The same formatter is reused with a millisecond pattern only to log the control
			// point.
			df.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
			log.info("*********HostAddress:" + HOST_ADDRESS);
			log.info("*********HostIdentity:" + HOST_IDENTITY);
			log.info("*********ZkQuorum:" + ZK_QUORUM);
			log.info("*********ControlPointDate:" + df.format(new Date(CONTROL_POINT)));

			String hindexType =CommonConfig.getProperty("hbase.index.type");
			if(hindexType != null){
				// Upper-cased so that config values match enum constant names in any case; an
				// unknown name throws IllegalArgumentException.
				HBASE_INDEX_TYPE = HIndexType.valueOf(hindexType.toUpperCase());
			}
			log.info("*********HbaseIndexType:" + HBASE_INDEX_TYPE);
			INDEX_HTABLE_NAME_BASE = CommonConfig.getProperty("hbase.indextable.nameprefix");
			// Unlike the index type, these four settings have no default; an unknown period name,
			// or regions or count that are not numeric, throws and aborts initialization.
			INDEX_HTABLE_PERIOD = TimePeriod.valueOf(CommonConfig.getProperty("hbase.indextable.period").toUpperCase());
			INDEX_HTABLE_REGIONS = Integer.parseInt(CommonConfig.getProperty("hbase.indextable.regions"));
			INDEX_HTABLE_COUNT = Integer.parseInt(CommonConfig.getProperty("hbase.indextable.count"));
			log.info("*********IndexHtablePeriod:" + INDEX_HTABLE_PERIOD.name());
			log.info("*********IndexHtableRegions:" + INDEX_HTABLE_REGIONS);
			log.info("*********IndexHtableCount:" + INDEX_HTABLE_COUNT);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Rethrowing is also what the language requires here, since the final fields above
			// would otherwise not be definitely assigned.
			throw new RuntimeException(e);
		}

	}

	/**
	 * 根据时间有效性，取得Solr集合
	 * 
	 * @param tabCode
	 * @param scheme
	 * @param datetime
	 */
	@Deprecated
	public static String getCollection(String tabCode, int scheme, long datetime) {
		// The numeric scheme is mapped to a collection type; a number with no match gives null and
		// ends in a RuntimeException.
		SCollectionType scType = SCollectionType.getSCollectionType(scheme);
		if (scType == null) {
			throw new RuntimeException("solr集合类型号错误:" + scheme);
		}
		return scType.getCollection(tabCode, datetime);
	}
	
	/**
	 * 根据时间有效性，取得HBase表(scheme不参与计算)
	 * 
	 * @param tabCode
	 * @param datetime
	 */
	@Deprecated
	public static String getHtable(String tabCode, int scheme, long datetime) {
		// The scheme argument is ignored; every call resolves through HTableType.IDENTITY.
		return HTableType.IDENTITY.getHtable(tabCode, datetime);
	}
	
	/**
	 * 根据时间有效性，取得Solr集合
	 * 
	 * @param tabCode
	 * @param scType
	 * @param datetime
	 */
	public static String getCollection(String tabCode, SCollectionType scType, long datetime) {
		return scType.getCollection(tabCode, datetime);
	}
	
	/**
	 * 根据时间有效性，取得HBase表
	 * 
	 * @param tabCode
	 * @param htableType
	 * @param datetime
	 */
	public static String getHtable(String tabCode, HTableType htableType, long datetime) {
		// Naming is left entirely to the given HTableType; a null type throws
		// NullPointerException.
		return htableType.getHtable(tabCode, datetime);
	}
	
	public static String getHtable(TableConfigGroup tabConfigGroup, HTableType htableType, long datetime) {
		// Same as above, but the type names the table from a whole config group instead of a bare
		// code.
		return htableType.getHtable(tabConfigGroup, datetime);
	}
	
	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {
		Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2015-11-18");
		System.out.println(getHtable("89", HTableType.IDENTITY, date.getTime()));
	}
}
