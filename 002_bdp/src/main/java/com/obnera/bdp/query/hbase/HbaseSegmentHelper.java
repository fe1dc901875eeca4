/*
 * Builds the list of row-key segments a scan covers, each a Pair of start and end within 0 to
 * rowMode. Without a domain, every value from 0 to rowMode-1 becomes its own segment with a null
 * end. With a domain, the table's region count for the date splits the range through
 * RegionSplitCalculator into contiguous pieces, the first starting at 0 and the last ending at
 * rowMode. getRandomSegmentArr builds the same segments but files each under a distinct random key
 * in a HashMap, so the returned list comes out in shuffled order. getOrderSegmentArr keeps them
 * ascending.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.DomainHelper;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.query.hbase.control.RegionSplitCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class HbaseSegmentHelper {
	/**
	 * 以随机顺序返回分段列表
	 */
	protected static List<Pair<Integer, Integer>> getRandomSegmentArr(String date, BizDomain domain, int rowMode, HTableType htableType){
		Random random = new Random();
		Map<Integer, Pair<Integer, Integer>> randomMap = new HashMap<Integer, Pair<Integer, Integer>>();
		if(domain == null){
			for(int j = 0; j < rowMode; j++){
				Integer randomKey;
				do{
					// The loop redraws until the key is unused, so no segment overwrites another
					// and the segment count is preserved.
					randomKey = random.nextInt(Integer.MAX_VALUE);
				}while(randomMap.containsKey(randomKey));
				randomMap.put(randomKey, new Pair<Integer, Integer>(j, null));
			}
		}else{
			// The table name comes from the domain code and the date in milliseconds. Zero regions
			// means no partition is configured and fails with the domain name.
			int regions = DomainHelper.getTableRegions(date, domain, htableType.getHtable(domain.getCode(), java.sql.Date.valueOf(date).getTime()));
			if(regions == 0){
				throw new RuntimeException("未配置分区：" + domain.getName());
			}
			// Split keys are read as shorts. For example, keys 10 and 20 with rowMode 30 yield
			// (0,10), (10,20) and (20,30); a null result yields one segment (0,rowMode).
			byte[][] splitKeys = RegionSplitCalculator.getSplitRegionByShort(rowMode, regions);
			if(splitKeys != null){
				Integer randomKey;
				do{
					randomKey = random.nextInt(Integer.MAX_VALUE);
				}while(randomMap.containsKey(randomKey));
				randomMap.put(randomKey, new Pair<Integer, Integer>(0, new Integer(Bytes.toShort(splitKeys[0]))));
				for(int i = 0, length = splitKeys.length; i < length - 1; i++){
					do{
						randomKey = random.nextInt(Integer.MAX_VALUE);
					}while(randomMap.containsKey(randomKey));
					randomMap.put(randomKey, new Pair<Integer, Integer>(new Integer(Bytes.toShort(splitKeys[i])), 
							new Integer(Bytes.toShort(splitKeys[i + 1]))));
				}
				do{
					randomKey = random.nextInt(Integer.MAX_VALUE);
				}while(randomMap.containsKey(randomKey));
				randomMap.put(randomKey, new Pair<Integer, Integer>(new Integer(Bytes.toShort(splitKeys[splitKeys.length - 1])), rowMode));
			}else{
				Integer randomKey;
				do{
					randomKey = random.nextInt(Integer.MAX_VALUE);
				}while(randomMap.containsKey(randomKey));
				randomMap.put(randomKey, new Pair<Integer, Integer>(0, rowMode));
			}
		}
		// The values are copied out in the map's iteration order, which follows the random keys,
		// giving the random ordering.
		return new ArrayList<Pair<Integer, Integer>>(randomMap.values());
	}
	
	protected static List<Pair<Integer, Integer>> getOrderSegmentArr(String date, BizDomain domain, int rowMode, HTableType htableType){
		List<Pair<Integer, Integer>> orderLst = new ArrayList<Pair<Integer, Integer>>();
		if(domain == null){
			for(int j = 0; j < rowMode; j++){
				orderLst.add(new Pair<Integer, Integer>(j, null));
			}
			return orderLst;
		}
		// Same region lookup and splitting as the random variant, with segments appended in
		// ascending order.
		int regions = DomainHelper.getTableRegions(date, domain, htableType.getHtable(domain.getCode(), java.sql.Date.valueOf(date).getTime()));
		if(regions == 0){
			throw new RuntimeException("未配置分区：" + domain.getName());
		}
		byte[][] splitKeys = RegionSplitCalculator.getSplitRegionByShort(rowMode, regions);
		if(splitKeys != null){
			orderLst.add(new Pair<Integer, Integer>(0, new Integer(Bytes.toShort(splitKeys[0]))));
			for(int i = 0, length = splitKeys.length; i < length - 1; i++){
				orderLst.add(new Pair<Integer, Integer>(new Integer(Bytes.toShort(splitKeys[i])), 
						new Integer(Bytes.toShort(splitKeys[i + 1]))));
			}
			orderLst.add(new Pair<Integer, Integer>(new Integer(Bytes.toShort(splitKeys[splitKeys.length - 1])), rowMode));
		}else{
			orderLst.add(new Pair<Integer, Integer>(0, rowMode));
		}
		return orderLst;
	}
	
	/**
	 * Prints the random segment list the row schema returns for one fixed table and date; the loop
	 * runs exactly once.
	 */
	public static void main(String[] args){
		HRowSchema rowSchema = XdataRowSchema.getInstance();
		BizTable bizTable = BizTable.getTableByCode("31");
		for(int i = 0; i < 1; i++){
			System.out.println(rowSchema.getRandomSegmentArr("2015-07-16", bizTable));
		}
	}
}
