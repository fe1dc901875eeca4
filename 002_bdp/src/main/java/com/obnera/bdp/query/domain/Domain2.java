/*
 * Defines the five second-level business domains, each linked to its Domain1 parent, and loads
 * their partition counts from domain2Region.properties when the class initializes. The
 * constructors reference Domain1 constants, which initializes Domain1 first, so its partitions are
 * loaded before these. TableDomain walks these parents upward to build its ancestor chains.
 */
package com.obnera.bdp.query.domain;

import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.control.BizDomain;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 二级业务域
 */
public enum Domain2 implements BizDomain{
  SP_ZX("1", "SP中兴", Domain1.SP)
  ,SP_HW("2", "SP华为", Domain1.SP)
  ,P2P_ZX("3", "P2P中兴", Domain1.P2P)
  ,P2P_HW("4", "P2P华为", Domain1.P2P)
  ,P2P_HT("5", "P2P互通", Domain1.P2P)
  ;
  
  private String code;
  private String name;
  private BizDomain parent;
  private int[] modeArr;
  private static final Logger log = Logger.getLogger(Domain2.class);
  private static Properties regionProperties = null;
  static{
    try {
      regionProperties = CommonConfig.getProperties("domain2Region.properties");
      if(regionProperties != null){
        for(Domain2 domain : values()){
          // Looks up the constant's name, e.g. key P2P_HT, whose value such as "10,100" becomes
          // {10, 100}.
          String regionsValue = regionProperties.getProperty(domain.name());
          if(regionsValue!=null){
            domain.modeArr = DomainRegion.getDomainRegionArr(regionsValue);
          }
        }
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // A parse failure or a failed divisor check from DomainRegion stops class loading here.
      throw new RuntimeException(e);
    }
  }
  
  private Domain2(String code, String name, BizDomain parent) {
    this.code = code;
    this.name = name;
    this.parent = parent;
  }

  @Override
  public int level() {
    return 2;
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
    return modeArr[index];
  }
  
  @Override
  public int getLastMode() {
    if(modeArr == null) return 0;
    // Returns the last configured entry. getMode(index) instead throws for an index beyond the
    // array.
    return modeArr[modeArr.length-1];
  }

  public static void main(String[] args) throws Exception {
  }

}
