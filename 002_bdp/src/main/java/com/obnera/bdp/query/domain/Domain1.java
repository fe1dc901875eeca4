/*
 * Defines the two top-level business domains and, when the class loads, attaches to each one the
 * partition counts read from domain1Region.properties. Domain2 points to these constants as
 * parents, and callers read the partitions through the BizDomain mode getters.
 */
package com.obnera.bdp.query.domain;

import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.control.BizDomain;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 一级业务域
 */
public enum Domain1 implements BizDomain{
  SP("1", "SP", null)
  ,P2P("2", "P2P", null)
  ;
  
  private String code;
  private String name;
  private BizDomain parent;
  private int[] modeArr;
  private static final Logger log = Logger.getLogger(Domain1.class);
  private static Properties regionProperties = null;
  static{
    try {
      regionProperties = CommonConfig.getProperties("domain1Region.properties");
      if(regionProperties != null){
        for(Domain1 domain : values()){
          // Keys are the constant names, such as SP, not the codes. A constant with no key keeps a
          // null array.
          String regionsValue = regionProperties.getProperty(domain.name());
          if(regionsValue!=null){
            domain.modeArr = DomainRegion.getDomainRegionArr(regionsValue);
          }
        }
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // Rethrowing makes class initialization fail, so Domain1 becomes unusable instead of running
      // with partly loaded partitions.
      throw new RuntimeException(e);
    }
  }
  
  private Domain1(String code, String name, BizDomain parent) {
    this.code = code;
    this.name = name;
    this.parent = parent;
  }

  @Override
  public int level() {
    return 1;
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
    // When no partitions are configured, this getter and the two below return zero.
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
    return modeArr[modeArr.length-1];
  }

  public static void main(String[] args) throws Exception {
  }

}
