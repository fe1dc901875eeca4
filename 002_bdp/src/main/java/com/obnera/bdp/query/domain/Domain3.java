/*
 * Defines the seven third-level business domains, each under a Domain2 parent, with partition
 * counts loaded at class initialization from domain3Region.properties. These are the direct
 * parents of the TableDomain constants, so a table's chain runs table, Domain3, Domain2, Domain1.
 * Codes here repeat values used in Domain1 and Domain2, so any lookup by code must also name the
 * level.
 */
package com.obnera.bdp.query.domain;

import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.control.BizDomain;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 三级业务域
 */
public enum Domain3 implements BizDomain{
  
  SP_ZXHYWG("1", "中兴行业网关", Domain2.SP_ZX)
  ,SP_HWZXWG("2", "华为在信", Domain2.SP_HW)
  ,SP_ZXQWWG("3", "全网中兴在信网关", Domain2.SP_ZX)
  ,SP_ZXBSWG("4", "本省中兴在信网关", Domain2.SP_ZX)
  ,P2P_ZXWG("5", "点对点中兴短信中心", Domain2.P2P_ZX)
  ,P2P_HWWG("6", "点对点华为短信中心", Domain2.P2P_HW)
  ,P2P_HTWG("7", "点对点互通网关", Domain2.P2P_HT)
  ;
  
  private String code;
  private String name;
  private BizDomain parent;
  private int[] modeArr;
  private static final Logger log = Logger.getLogger(Domain3.class);
  private static Properties regionProperties = null;
  static{
    try {
      regionProperties = CommonConfig.getProperties("domain3Region.properties");
      if(regionProperties != null){
        for(Domain3 domain : values()){
          // Only constants named as keys get partitions. Keys that match no constant are ignored.
          String regionsValue = regionProperties.getProperty(domain.name());
          if(regionsValue!=null){
            domain.modeArr = DomainRegion.getDomainRegionArr(regionsValue);
          }
        }
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // Wrapping keeps checked exceptions out of the static block, and the original stays as the
      // cause.
      throw new RuntimeException(e);
    }
  }
  
  private Domain3(String code, String name, BizDomain parent) {
    this.code = code;
    this.name = name;
    this.parent = parent;
  }

  @Override
  public int level() {
    return 3;
  }

  @Override
  public BizDomain getParent() {
    return parent;
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getModeCount() {
    if(modeArr == null) return 0;
    return modeArr.length;
  }

  @Override
  public int getMode(int index) {
    if(modeArr == null) return 0;
    // Once partitions are set, an index outside 0 to getModeCount()-1 throws
    // ArrayIndexOutOfBoundsException.
    return modeArr[index];
  }
  
  @Override
  public int getLastMode() {
    if(modeArr == null) return 0;
    return modeArr[modeArr.length-1];
  }

  public static void main(String[] args) throws Exception {
  }

}
