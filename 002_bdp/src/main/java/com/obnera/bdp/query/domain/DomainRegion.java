/*
 * Turns a comma-separated config value into the partition array used by the domain enums.
 */
package com.obnera.bdp.query.domain;

public class DomainRegion {
  
  protected static int[] getDomainRegionArr(String regionsValue) throws Exception{
    String[] values = regionsValue.split(",");
    int[] modeArr = new int[values.length];
    for(int i=0; i<values.length; i++){
      int mode = Integer.parseInt(values[i]);
      // 分区数须能整除1000
      if(1000 % mode > 0) throw new Exception("分区值不均衡");
      modeArr[i] = mode;
    }
    return modeArr;
  }
  
}
