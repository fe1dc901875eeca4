/*
 * Builds, once at class load, a registry from table code to TableConfig that describes each
 * business table's control columns and its HBase, Impala, Solr and Spark query settings. The
 * static block first applies group properties to every table named, directly or by a * pattern, in
 * tableGroup.properties, and then applies each table's own properties on top. setTabConfig does
 * both passes and reuses any existing entry, so later keys overwrite earlier ones and absent keys
 * keep earlier values. Any failure is logged and rethrown, so the class fails to initialize, and
 * getTableConfig only reads the finished map.
 */
package com.obnera.bdp.common.config;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.DomainHelper;
import com.obnera.bdp.common.control.TimeColumn;
import com.obnera.bdp.common.control.TimePeriod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 表信息
 */
public class TableConfig extends TableConfigGroup {
	/**
	 * Key under which this entry is stored in tableMap.
	 */
	private String tabCode;
	/**
	 * Candidate time column names, uppercased and split on commas without trimming, so "a, b"
	 * gives "A" and " B".
	 */
	private List<String> timeColumns;
	/**
	 * Nested class of TimeColumn chosen by ctl.column.time.class; setTabConfig falls back to
	 * LongTimeColumn when no file ever names one.
	 */
	private Class<? extends TimeColumn> timeClass;
	private String timeFormat;
	private List<String> msisdnColumns;
	private List<String> imsiColumns;
	private List<String> cellColumns;
	
	public TableConfig(String tabGroup, String tabCode) {
		super(tabGroup);
		this.tabCode = tabCode;
	}
	
	// 日志
	private static final Logger log = Logger.getLogger(TableConfig.class);
	
	/**
	 * Property keys read by setTabConfig; group files and table files use the same names.
	 */
	public static final String ctl_column_time = "ctl.column.time";
	public static final String ctl_column_time_class = "ctl.column.time.class";
	public static final String ctl_column_time_format = "ctl.column.time.format";
	public static final String ctl_column_msisdn = "ctl.column.msisdn";
	public static final String ctl_column_imsi = "ctl.column.imsi";
	public static final String ctl_column_cell = "ctl.column.cell";

	/**
	 * The hbase.table.* and hbase.saved.* keys feed both the identity and the cell HBase configs,
	 * which differ only in name prefix and granularity.
	 */
	public static final String hbase_query_enable = "hbase.query.enable";
	public static final String hbase_table_nameprefix = "hbase.table.name.prefix";
	public static final String hbase_table_level = "hbase.table.level";
	public static final String hbase_table_period = "hbase.table.period";
	public static final String hbase_saved_days = "hbase.saved.days";
	public static final String hbase_saved_begindate = "hbase.saved.begindate";
	public static final String hbase_record_charset = "hbase.record.charset";
	public static final String hbase_record_time_original = "hbase.record.time.original";

	public static final String hbase_cell_table_nameprefix = "hbase.cell.table.name.prefix";
	public static final String hbase_cell_table_granularity =  "hbase.cell.table.granularity";

	/**
	 * Impala periods are given in minutes and stored in milliseconds.
	 */
	public static final String impala_query_enable = "impala.query.enable";
	public static final String impala_database_name = "impala.database.name";
	public static final String impala_partition_period = "impala.partition.period";
	public static final String impala_saved_days = "impala.saved.days";
	public static final String impala_saved_begindate = "impala.saved.begindate";
	public static final String impala_query_period = "impala.query.period";

	public static final String solr_query_enable = "solr.query.enable";
	public static final String solr_collection_nameprefix = "solr.collection.name.prefix";
	public static final String solr_collection_level = "solr.collection.level";
	public static final String solr_collection_period = "solr.collection.period";
	public static final String solr_saved_days = "solr.saved.days";
	public static final String solr_saved_begindate = "solr.saved.begindate";
	public static final String solr_record_charset = "solr.record.charset";

	/**
	 * spark.query.period is also given in minutes.
	 */
	public static final String spark_query_enable = "spark.query.enable";
	public static final String spark_query_period = "spark.query.period";
	
	/**
	 * Filled only by setTabConfig during static initialization; keyed by table code,
	 * case-sensitive.
	 */
	private static final Map<String, TableConfig> tableMap = new HashMap<>();
	static {
		try {
			// Group properties preloaded from table/group/, keyed by group name; groups missing
			// here are loaded on demand below and cached in this map.
			Map<String, Properties> groupPropertiesMap = CommonConfig.getTableGroupProperties("table/group/");
			// 配置数据表所属表组
			Properties properties = CommonConfig.getProperties("tableGroup.properties");
			for (Entry<Object, Object> entry : properties.entrySet()) {
				// The key is uppercased before it is used as a pattern or looked up as a table
				// name.
				String matchTable = entry.getKey().toString().toUpperCase();
				if (matchTable.contains("*")) {
					// Only * is translated, e.g. LOG_* becomes LOG_.* and matches LOG_A; other
					// characters keep their regex meaning, and String.matches must match the whole
					// name.
					String nameRegex = matchTable.replace("*", ".*");
					for (BizTable bizTab : BizTable.getBizTableArrayAll()) {
						if (bizTab.tabName.matches(nameRegex)) {
							// An exact key for the same table wins over any pattern, whatever
							// order the Properties iterates in; a table hit by two patterns is
							// configured by both in iteration order and keeps the group of the
							// first.
							if (!hasExactEntry(properties, bizTab.tabName)) {
								// 数据表编码
								String tabCode = bizTab.tabCode;
								// 数据表所属表组
								String tabGroup = entry.getValue().toString();
								// 表组属性
								Properties groupProps = groupPropertiesMap.get(tabGroup);
								if (groupProps==null) {
									// Group not preloaded: load it by name and cache it, failing
									// on an unknown group.
									groupProps = CommonConfig.getTableGroupProperties("table/group/", tabGroup);
									if (groupProps==null) {
										throw new RuntimeException("未知表组名："+tabGroup);
									}
									groupPropertiesMap.put(tabGroup, groupProps);
								}
								setTabConfig(tabGroup, tabCode, groupProps);
							}
						}
					}
				} else {
                    // Exact keys must name a known table; an unknown name aborts initialization.
                    String tabCode = BizTable.getCodeByName(matchTable);
                    if (tabCode == null) {
                        throw new RuntimeException("未知表：" + matchTable);
                    }
                    // 数据表所属表组
                    String tabGroup = entry.getValue().toString();
                    // 表组属性
                    Properties groupProps = groupPropertiesMap.get(tabGroup);
                    if (groupProps == null) {
                        groupProps = CommonConfig.getTableGroupProperties("table/group/", tabGroup);
                        if (groupProps == null) {
                            throw new RuntimeException("未知表组名：" + tabGroup);
                        }
                        groupPropertiesMap.put(tabGroup, groupProps);
                    }
                    setTabConfig(tabGroup, tabCode, groupProps);
                }
			}
			// 配置数据表
			Map<String, Properties> tabPropertiesMap = CommonConfig.getTableProperties();
			for (Entry<String, Properties> entry : tabPropertiesMap.entrySet()) {
				String tabCode = entry.getKey();
				// 表属性
				Properties tabProps = entry.getValue();
				// An empty set is skipped, so it neither creates an entry nor alters the one built
				// from its group.
				if (!tabProps.isEmpty()) {
					// The code is passed as the group name too, but it only takes effect when the
					// table had no group entry; an existing entry keeps its group.
					setTabConfig(tabCode, tabCode, tabProps);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Rethrowing from the static initializer makes class initialization fail, so the class
			// cannot be used with a partly built registry.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Creates or reuses the entry for tabCode and copies each recognised key from tabProps onto
	 * it; an absent key leaves the current value, which is how table files override group files.
	 * tabGroup is used only when a new entry is created.
	 */
	private static void setTabConfig(String tabGroup, String tabCode, Properties tabProps) throws Exception {
		TableConfig tabConfig = tableMap.get(tabCode);
		if (tabConfig==null) {
			tabConfig = new TableConfig(tabGroup, tabCode);
			tableMap.put(tabCode, tabConfig);
		}
		String valueStr;
		// 控制信息配置
		valueStr = tabProps.getProperty(ctl_column_time);
		if (valueStr!=null) {
			List<String> timeColumns = Arrays.asList(valueStr.toUpperCase().split(","));
			tabConfig.setTimeColumns(timeColumns);
		}
		valueStr = tabProps.getProperty(ctl_column_time_class);
		// When absent, LongTimeColumn is used only if no class was set earlier.
		if (valueStr!=null) {
			Class c = null;
			// Picks a nested class of TimeColumn whose binary name contains the value, e.g.
			// LongTimeColumn matches ...TimeColumn$LongTimeColumn; if several contain it the last
			// in the array wins, and a value such as TimeColumn matches every one.
			Class[] clazzs = TimeColumn.class.getDeclaredClasses();
			for (Class clazz : clazzs) {
				if (clazz.getName().contains(valueStr)) c = clazz;
			}
			if (c==null) throw new Exception("不能获取类："+valueStr);
			tabConfig.setTimeClass(c);
		} else if (tabConfig.getTimeClass()==null) {
			tabConfig.setTimeClass(TimeColumn.LongTimeColumn.class);
		}
		valueStr = tabProps.getProperty(ctl_column_time_format);
		if (valueStr!=null) {
			tabConfig.setTimeFormat(valueStr);
		}
		valueStr = tabProps.getProperty(ctl_column_msisdn);
		if (valueStr!=null) {
			List<String> msisdnColumns = Arrays.asList(valueStr.toUpperCase().split(","));
			tabConfig.setMsisdnColumns(msisdnColumns);
		}
		valueStr = tabProps.getProperty(ctl_column_imsi);
		if (valueStr!=null) {
			List<String> imsiColumns = Arrays.asList(valueStr.toUpperCase().split(","));
			tabConfig.setImsiColumns(imsiColumns);
		}
		valueStr = tabProps.getProperty(ctl_column_cell);
		if (valueStr!=null) {
			List<String> cellColumns = Arrays.asList(valueStr.toUpperCase().split(","));
			tabConfig.setCellColumns(cellColumns);
		}
		// hbase
		String hbaseEnable = tabProps.getProperty(hbase_query_enable);
		// Boolean.parseBoolean is true only for "true" in any case; false turns the flag off but
		// leaves configs built earlier from the group in place.
		if (hbaseEnable!=null) {
			tabConfig.setHbaseEnable(Boolean.parseBoolean(hbaseEnable));
			if (tabConfig.getHbaseEnable()) {
				// The identity config is rebuilt from this file alone, so a table file that sets
				// the prefix must also give level, period and saved days, or parseInt or valueOf
				// throws.
				String nameprefix = tabProps.getProperty(hbase_table_nameprefix);
				if (nameprefix!=null) {
					HbaseTableConfig hbaseConfig = new HbaseTableConfig();
					hbaseConfig.setNamePrefix(nameprefix);
					int tableLevel = Integer.parseInt(tabProps.getProperty(hbase_table_level));
					BizDomain bizDomain = null;
					// Level -1 uses the table itself as the domain; any other level asks
					// DomainHelper for the table's domain at that level, and a missing domain
					// aborts.
					if (tableLevel==-1) {
						bizDomain = BizTable.getTableByCode(tabCode);
					} else {
						bizDomain = DomainHelper.getDomainByTable(tabCode, tableLevel);
						if (bizDomain==null) {
							throw new RuntimeException(tabCode+"未设置分类信息");
						}
					}
					hbaseConfig.setBizDomain(bizDomain);
					hbaseConfig.setTablePeriod(TimePeriod.valueOf(tabProps.getProperty(hbase_table_period).toUpperCase()));
					hbaseConfig.setSavedDays(Integer.parseInt(tabProps.getProperty(hbase_saved_days)));
					hbaseConfig.setSavedBegindate(tabProps.getProperty(hbase_saved_begindate));
					hbaseConfig.setCharset(tabProps.getProperty(hbase_record_charset));
					valueStr = tabProps.getProperty(hbase_record_time_original);
					if (valueStr!=null) {
						hbaseConfig.setTimeOriginal(Boolean.parseBoolean(valueStr));
					}
					tabConfig.setIdentityHtabConfig(hbaseConfig);
				}
				// Built independently of the identity config, from the same level, period,
				// saved-days and charset keys, plus a required granularity.
				String cellNameprefix = tabProps.getProperty(hbase_cell_table_nameprefix);
				if (cellNameprefix!=null) {
					HbaseTableConfig cellHtabConfig = new HbaseTableConfig();
					cellHtabConfig.setNamePrefix(cellNameprefix);
					int tableLevel = Integer.parseInt(tabProps.getProperty(hbase_table_level));
					BizDomain bizDomain = null;
					if (tableLevel==-1) {
						bizDomain = BizTable.getTableByCode(tabCode);
					} else {
						bizDomain = DomainHelper.getDomainByTable(tabCode, tableLevel);
						if (bizDomain==null) {
							throw new RuntimeException(tabCode+"未设置分类信息");
						}
					}
					cellHtabConfig.setBizDomain(bizDomain);
					cellHtabConfig.setTablePeriod(TimePeriod.valueOf(tabProps.getProperty(hbase_table_period).toUpperCase()));
					cellHtabConfig.setSavedDays(Integer.parseInt(tabProps.getProperty(hbase_saved_days)));
					cellHtabConfig.setSavedBegindate(tabProps.getProperty(hbase_saved_begindate));
					cellHtabConfig.setCharset(tabProps.getProperty(hbase_record_charset));
					cellHtabConfig.setGranularity(Long.parseLong(tabProps.getProperty(hbase_cell_table_granularity)));
					valueStr = tabProps.getProperty(hbase_record_time_original);
					if (valueStr!=null) {
						cellHtabConfig.setTimeOriginal(Boolean.parseBoolean(valueStr));
					}
					tabConfig.setCellHtabConfig(cellHtabConfig);
				}
			}
		}
		// impala
		String impalaEnable = tabProps.getProperty(impala_query_enable);
		if (impalaEnable!=null) {
			tabConfig.setImpalaEnable(Boolean.parseBoolean(impalaEnable));
			if (tabConfig.getImpalaEnable()) {
				ImpalaTableConfig impalaConfig = new ImpalaTableConfig();
				impalaConfig.setDatabaseName(tabProps.getProperty(impala_database_name));
				// Minutes to milliseconds, e.g. 60 becomes 3600000; the key is required once
				// Impala is enabled, since parseLong(null) throws.
				impalaConfig.setPartitionPeriod(Long.parseLong(tabProps.getProperty(impala_partition_period))*60*1000);
				impalaConfig.setSavedDays(Integer.parseInt(tabProps.getProperty(impala_saved_days)));
				impalaConfig.setSavedBegindate(tabProps.getProperty(impala_saved_begindate));
				impalaConfig.setQueryPeriod(Long.parseLong(tabProps.getProperty(impala_query_period))*60*1000);
				tabConfig.setImpalaTabConfig(impalaConfig);
			}
		}
		// solr
		String solrEnable = tabProps.getProperty(solr_query_enable);
		if (solrEnable!=null) {
			tabConfig.setSolrEnable(Boolean.parseBoolean(solrEnable));
			if (tabConfig.getSolrEnable()) {
				SolrTableConfig solrConfig = new SolrTableConfig();
				solrConfig.setNamePrefix(tabProps.getProperty(solr_collection_nameprefix));
				// The level is read from solr.collection.level, falling back to hbase.table.level.
				valueStr = tabProps.getProperty(solr_collection_level);
				int tableLevel = Integer.parseInt(valueStr!=null ? valueStr : tabProps.getProperty(hbase_table_level));
				BizDomain bizDomain = null;
				if (tableLevel==-1) {
					bizDomain = BizTable.getTableByCode(tabCode);
				} else {
					bizDomain = DomainHelper.getDomainByTable(tabCode, tableLevel);
					if (bizDomain==null) {
						throw new RuntimeException(tabCode+"未设置分类信息");
					}
				}
				solrConfig.setBizDomain(bizDomain);
				// Solr takes its period from solr.collection.period, not hbase.table.period; a
				// missing key throws on toUpperCase.
				solrConfig.setTablePeriod(TimePeriod.valueOf(tabProps.getProperty(solr_collection_period).toUpperCase()));
				solrConfig.setSavedDays(Integer.parseInt(tabProps.getProperty(solr_saved_days)));
				solrConfig.setSavedBegindate(tabProps.getProperty(solr_saved_begindate));
				solrConfig.setCharset(tabProps.getProperty(solr_record_charset));
				tabConfig.setSolrTabConfig(solrConfig);
			}
		}
		// spark
		String sparkEnable = tabProps.getProperty(spark_query_enable);
		if (sparkEnable!=null) {
			tabConfig.setSparkEnable(Boolean.parseBoolean(sparkEnable));
			if (tabConfig.getSparkEnable()) {
				SparkTableConfig sparkConfig = new SparkTableConfig();
				// Same minutes-to-milliseconds conversion as Impala, e.g. 5 becomes 300000.
				sparkConfig.setQueryPeriod(Long.parseLong(tabProps.getProperty(spark_query_period))*60*1000);
				tabConfig.setSparkTabConfig(sparkConfig);
			}
		}
	}

	/**
	 * Reports whether tabName has its own key; each key is uppercased before comparing, while
	 * tabName is compared as given.
	 */
	private static boolean hasExactEntry(Properties properties, String tabName) {
		for (Object key : properties.keySet()) {
			if (key.toString().toUpperCase().equals(tabName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for a code that no group or table file configured.
	 */
	public static TableConfig getTableConfig(String tabCode) {
		return tableMap.get(tabCode);
	}

	public String getTabCode() {
		return tabCode;
	}

	public void setTabCode(String tabCode) {
		this.tabCode = tabCode;
	}

	public List<String> getTimeColumns() {
		return timeColumns;
	}

	public void setTimeColumns(List<String> timeColumns) {
		this.timeColumns = timeColumns;
	}

	public Class<? extends TimeColumn> getTimeClass() {
		return timeClass;
	}

	public void setTimeClass(Class<? extends TimeColumn> timeClass) {
		this.timeClass = timeClass;
	}

	public String getTimeFormat() {
		return timeFormat;
	}
	
	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}
	
	public List<String> getMsisdnColumns() {
		return msisdnColumns;
	}
	
	public void setMsisdnColumns(List<String> msisdnColumns) {
		this.msisdnColumns = msisdnColumns;
	}

	public List<String> getImsiColumns() {
		return imsiColumns;
	}

	public void setImsiColumns(List<String> imsiColumns) {
		this.imsiColumns = imsiColumns;
	}

	public List<String> getCellColumns() {
		return cellColumns;
	}

	public void setCellColumns(List<String> cellColumns) {
		this.cellColumns = cellColumns;
	}
	
}
