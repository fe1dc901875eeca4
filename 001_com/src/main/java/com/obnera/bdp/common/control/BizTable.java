/*
 * Loads every business table's code and name once, during class initialization, into two sorted
 * maps, one keyed by code and one by name, and answers static lookups from them. Entries come from
 * the JDBC config when it is enabled, otherwise from tableCode.properties. When region config is
 * on, tableRegion.properties then attaches a comma-separated list of mode values to tables found
 * by name. Each instance exposes its code, name and modes through BizDomain, and gets its parent
 * through DomainHelper instead of holding one.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.config.CommonEnv;
import com.obnera.bdp.common.persistent.JdbcConfigProxy;
import com.obnera.bdp.config.TableMapItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class BizTable implements BizDomain {
	private static final Logger log = Logger.getLogger(BizTable.class);
	
	public final String tabCode;
	public final String tabName;
	/**
	 * Stays null for tables with no region entry; the mode getters then report 0 and toString
	 * leaves out the mode column.
	 */
	private int[] modeArr;
	
	private BizTable(String tabCode, String tabName) {
		this.tabCode = tabCode;
		this.tabName = tabName;
	}

	private BizTable(String tabCode, String tabName, int... modeArr) {
		this.tabCode = tabCode;
		this.tabName = tabName;
		this.modeArr = modeArr;
	}

	@Override
	public int level() {
		return -1;
	}
	
	@Override
	public BizDomain getParent() {
		// A table holds no parent itself; the domain looked up for its code at level -1, the same
		// level this class reports, supplies it.
		BizDomain tabDomain = DomainHelper.getDomain(tabCode, -1);
		if (tabDomain == null) {
			throw new RuntimeException(this + "未设置分类信息");
		}
		return tabDomain.getParent();
	}

	@Override
	public String getCode() {
		return tabCode;
	}

	@Override
	public String getName() {
		return tabName;
	}
	
	@Override
	public int getModeCount() {
		if (modeArr == null) {
			return 0;
		}
		return modeArr.length;
	}

	@Override
	public int getMode(int idx0) {
		if (modeArr == null) {
			return 0;
		}
		// Indexes outside 0..length-1 throw ArrayIndexOutOfBoundsException.
		return modeArr[idx0];
	}
	
	@Override
	public int getLastMode() {
		if (modeArr == null) {
			return 0;
		}
		return modeArr[modeArr.length - 1];
	}
	
	/**
	 * Only tabCode feeds hashCode and equals, so two tables with the same code are equal whatever
	 * their name or modes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((tabCode == null) ? 0 : tabCode.hashCode());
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
		BizTable other = (BizTable) obj;
		if (tabCode == null) {
			if (other.tabCode != null)
				return false;
		} else if (!tabCode.equals(other.tabCode))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(tabName).append("[").append(tabCode).append("]");
		if (modeArr != null) {
			sb.append("\t" + modeArr[modeArr.length - 1]);
		}
		return sb.toString();
	}
	
	/**
	 * TreeMaps keep keys sorted, so values() and the debug dumps run in code order; a repeated
	 * code or name replaces the earlier entry in that map.
	 */
	private static final Map<String, BizTable> codeMap = new TreeMap<String, BizTable>();
	private static final Map<String, BizTable> nameMap = new TreeMap<String, BizTable>();
	static {
		try {
			if (CommonEnv.jdbcConfigEnabled)// jdbcConfig优先
			{
				List<TableMapItem> items = JdbcConfigProxy.getInstance().getAllTableItems();
				if (items == null || items.size() <= 0)
				{
					log.error("You should run kit.sh ,then select 12 option to load tableCode.properties into mysql at first, or apllication can't start up。");
					log.info("程序启动/运行过程中遇到无法自动恢复的错误, 即将强制退出");
					System.exit(-1);
				}
				for (TableMapItem item : items)
				{
					// Here both code and name are upper-cased, but in the properties branch only
					// the name is, so name lookups always need upper-case keys.
					String tableCode = item.getCode().toUpperCase();
					String tableName = item.getName().toUpperCase();
					BizTable bizTab = new BizTable(tableCode, tableName);
					codeMap.put(bizTab.tabCode, bizTab);
					nameMap.put(bizTab.tabName, bizTab);
				}
			}
			else
			{
				Properties properties = CommonConfig.getProperties("tableCode.properties");
				for (Map.Entry<Object, Object> entry : properties.entrySet())
				{
					String tabName = entry.getKey().toString().toUpperCase();
					// Properties keys are table names and values are codes, the reverse of the
					// code-keyed map.
					String tabCode = (String) entry.getValue();
					BizTable bizTab = new BizTable(tabCode, tabName);
					codeMap.put(bizTab.tabCode, bizTab);
					nameMap.put(bizTab.tabName, bizTab);
				}
			}
			
			if (CommonEnv.localConfigEnabled_Region) {
				Properties properties = CommonConfig.getProperties("tableRegion.properties");
				Set<BizTable> listTab = new LinkedHashSet<BizTable>(codeMap.values());
				for (Map.Entry<Object, Object> entry : properties.entrySet()) {
					String tabName = entry.getKey().toString().toUpperCase();
					// Region entries are matched by upper-cased name; a name missing from the
					// loaded tables aborts initialization.
					BizTable bizTab = nameMap.get(tabName);
					if (bizTab == null) {
						throw new Exception("未配置业务表代码:" + tabName);
					}
					listTab.remove(bizTab);
					String[] values = entry.getValue().toString().split(",");
					int[] modeArr = new int[values.length];
					for (int i = 0; i < values.length; i++) {
						int mode = Integer.parseInt(values[i]);
						// Each mode must divide 1000 evenly: 250 passes (1000 % 250 = 0), 300
						// fails (1000 % 300 = 100); a 0 throws ArithmeticException, which the
						// catch below also turns into an initialization failure.
						if (1000 % mode > 0) {
							throw new Exception("分区值不均衡");
						}
						modeArr[i] = mode;
					}
					bizTab.modeArr = modeArr;
				}
				log.debug("表分区:");
				for (Map.Entry<String, BizTable> entry : codeMap.entrySet()) {
					BizTable bizTab = entry.getValue();
					if (bizTab.modeArr != null) {
						log.debug(bizTab);
					}
				}
			} else {
				log.debug("表编号:");
				for (Map.Entry<String, BizTable> entry : codeMap.entrySet()) {
					BizTable bizTab = entry.getValue();
					log.debug(bizTab);
				}
			}
		} catch (Exception e) {
			// A failure fails class initialization, so no lookup runs on partly filled maps.
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}


	@Deprecated
	public static List<BizTable> getBizTableArrayHbase() {
		List<BizTable> tableList = new ArrayList<BizTable>();
		for (BizTable bizTab : codeMap.values()) {
			if (bizTab.modeArr != null) {
				tableList.add(bizTab);
			}
		}
		return tableList;
	}

	public static Collection<BizTable> getBizTableArrayAll()
	{
		// Returns the map's live values view in code order, not a copy.
		return codeMap.values();
	}
	
	/**
	 * Exact-key lookup, so the name must already be upper-case to match; unknown names give null.
	 */
	public static String getCodeByName(String tabName) {
		BizTable bizTab = nameMap.get(tabName);
		if (bizTab != null) {
			return bizTab.tabCode;
		} else {
			return null;
		}
	}
	
	/**
	 * Codes are matched exactly as stored; an unknown code gives null.
	 */
	public static String getNameByCode(String tabCode) {
		BizTable bizTab = codeMap.get(tabCode);
		if (bizTab != null) {
			return bizTab.tabName;
		} else {
			return null;
		}
	}
	
	public static BizTable getTableByCode(String tabCode) {
		return codeMap.get(tabCode);
	}
	
	public static BizTable getTableByName(String tabName) {
		return nameMap.get(tabName);
	}

	/**
	 * Prints the tables that have modes; touching codeMap runs the static load first.
	 */
	public static void main(String[] args) {
		for (BizTable bizTab : codeMap.values()) {
			if (bizTab.modeArr != null) {
				System.out.println(bizTab);
			}
		}
	}
}
