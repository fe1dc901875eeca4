/*
 * Static facade that loads one DomainRelation implementation when the class loads and forwards
 * domain lookups to it. It also gets a table's region count, either from live HBase metadata or
 * from the domain's modes, depending on a CommonEnv flag.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.config.CommonEnv;

import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.log4j.Logger;

public class DomainHelper {
	private static final Logger log = Logger.getLogger(DomainHelper.class);
	private static DomainRelation domainRelation;
	static{
		// The class name comes from property table.domain.relation.class, and
		// DefaultDomainRelationImpl is used when that property is absent or names an unknown
		// class. Any other failure, such as no public no-arg constructor or a class that is not a
		// DomainRelation, fails class initialization.
		try{
			Class<? extends DomainRelation> relationClass = null;
			String relationClassName = CommonConfig.getProperty("table.domain.relation.class");
			if (relationClassName == null){
				 relationClass = DefaultDomainRelationImpl.class;
			}else{
				try{
					relationClass = (Class<? extends DomainRelation>) Class.forName(relationClassName);
				}catch(ClassNotFoundException e){
					relationClass = DefaultDomainRelationImpl.class;
					log.warn("######NotFoundClass:" + relationClassName + " ReplaceWith:" + relationClass.getName());
				}
			}
			Constructor<? extends DomainRelation> constructor = relationClass.getConstructor(null);
			domainRelation = constructor.newInstance(null);
		}catch(Exception e){
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	public static BizDomain getDomain(String domainCode, int domainLevel){
		return domainRelation.getDomain(domainCode, domainLevel);
	}
	
	public static BizDomain getDomainByTable(String tableCode, int domainLevel) {
		return domainRelation.getDomainByTable(tableCode, domainLevel);
	}
	
	/*
	 * 获取表的region数：未启用本地配置时查询hbase，否则按日期节点从域的模式中推算
	 */
	public static int getTableRegions(String date,BizDomain domain, String tableName){
		
		if (!CommonEnv.localConfigEnabled_Region){
			try {
				List<HRegionInfo> regionInfos = HBaseSource.getTableRegions(tableName);
				return regionInfos.size();
			} catch (Exception e) {
				throw new RuntimeException("查询hbase表元信息异常");
			}
		}else{		
			// Walks the date points from last to first, pairing each with a mode from last to
			// first, and returns the mode of the first point the date is not before. The values
			// are compared as strings, so they need one fixed-width format. For example, with
			// points [20150101, 20160101] and modes [10, 20, 40], 20160505 gives 40 and 20150505
			// gives 20, while 20140101 gives 10.
			List<String> datePoints = domainRelation.getDatePoints(domain.level());
			if (datePoints == null){
				return domain.getLastMode();
			}else{
				int modeCount = domain.getModeCount();
				if (modeCount == 0){
					return 0;
				}else if (modeCount == 1){
					return domain.getMode(0);
				}else{
					int index = 0;
					int i = datePoints.size() - 1;
					int n = 0;
					while(i >= 0) {
						index = modeCount -1 - n;
						
						if(index < 0) {
							break;
						}
						
						if (date.compareTo(datePoints.get(i)) >= 0) return domain.getMode(index);
						
						i--;
						n++;
					}
					
					// This line is reached when the date precedes every point checked, and the
					// mode before the last one tried is used. It throws unless there are more
					// modes than date points.
					if (--index < 0) throw new RuntimeException();
					
					return domain.getMode(index);
				}
			}
		}
	}
	
	
	public static void main(String[] args){
		System.out.println(getDomainByTable("77", 1));
		System.out.println(getDomainByTable("77", 2));
		System.out.println(getDomainByTable("77", 3));
	}
}
