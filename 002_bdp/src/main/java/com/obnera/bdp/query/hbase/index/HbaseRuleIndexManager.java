/*
 * Empty class with no fields or methods.
 */
package com.obnera.bdp.query.hbase.index;

public class HbaseRuleIndexManager {
	//暂时先不实现规则索引
	
}
