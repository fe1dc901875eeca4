/*
 * Resolves business domains by code and level. A static block indexes every TableDomain that has a
 * table by that table's code, and every Domain1 to Domain3 constant by its code, into four maps.
 * It also reads comma-separated date-point lists for each level from QueryConstant. getDomain and
 * getDatePoints switch on level -1 (table) or 1 to 3. getDomainByTable maps a table code to its
 * ancestor at the requested level and falls back to the superclass for tables outside TableDomain.
 * The maps are filled once at class load and are only read afterward.
 */
package com.obnera.bdp.query.domain;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.DefaultDomainRelationImpl;
import com.obnera.bdp.common.control.DomainRelation;
import com.obnera.bdp.query.common.QueryConstant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DomainRelationImpl extends DefaultDomainRelationImpl {
  
  private static final Logger log = Logger.getLogger(DomainRelationImpl.class);
  
  public static final String DOMAIN1_REGION_CONF_NAME = "domain1Region.properties";
  public static final String DOMAIN2_REGION_CONF_NAME = "domain2Region.properties";
  public static final String DOMAIN3_REGION_CONF_NAME = "domain3Region.properties";
  
  /**
   * Each map is keyed by getCode(). If two constants shared a code, the one put last would win.
   */
  private static final Map<String, TableDomain> tabDomainMap = new HashMap<String, TableDomain>();
  private static final Map<String, Domain1> domain1Map = new HashMap<String, Domain1>();
  private static final Map<String, Domain2> domain2Map = new HashMap<String, Domain2>();
  private static final Map<String, Domain3> domain3Map = new HashMap<String, Domain3>();
  
  /**
   * Each stays null when its property is absent. Arrays.asList makes a fixed-size list, so callers
   * cannot add to it.
   */
  private static List<String> domain1DatePoints;
  private static List<String> domain2DatePoints;
  private static List<String> domain3DatePoints;
  
  static {
    try {
      for(TableDomain domain : TableDomain.values()){
        // Skipped because reading the code of a null table would throw NullPointerException, so
        // such constants cannot be found by code.
        if(domain.table != null){
          tabDomainMap.put(domain.table.getCode(), domain);
        }
      }
      for(Domain1 domain : Domain1.values()){
        domain1Map.put(domain.getCode(), domain);
      }
      for(Domain2 domain : Domain2.values()){
        domain2Map.put(domain.getCode(), domain);
      }
      for(Domain3 domain : Domain3.values()){
        domain3Map.put(domain.getCode(), domain);
      }
      // A value "a,b" becomes the list [a, b]. Entries are not trimmed, so spaces stay in them.
      String dateValue = QueryConstant.getProperty("version.regions.datepoint.domain1");
      if(dateValue != null) domain1DatePoints = Arrays.asList(dateValue.split(","));
      dateValue = QueryConstant.getProperty("version.regions.datepoint.domain2");
      if(dateValue != null) domain2DatePoints = Arrays.asList(dateValue.split(","));
      dateValue = QueryConstant.getProperty("version.regions.datepoint.domain3");
      if(dateValue != null) domain3DatePoints = Arrays.asList(dateValue.split(","));
      
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // A failure here, including one thrown while loading any domain enum, leaves the class
      // unusable.
      throw new RuntimeException(e);
    }
  }

  @Override
  public BizDomain getDomain(String domainCode, int domainLevel) {
    switch(domainLevel){
      case -1:
        return tabDomainMap.get(domainCode);
      case 1:
        return domain1Map.get(domainCode);
      case 2:
        return domain2Map.get(domainCode);
      case 3:
        return domain3Map.get(domainCode);
    }
    return null;
  }

  public BizDomain getDomainByTable(String tableCode, int domainLevel) {
    TableDomain tabDomain = tabDomainMap.get(tableCode);
    // A table outside TableDomain (the XDR tables) is its own domain at every level. A level outside
    // -1..3 makes TableDomain.getDomain throw.
    if(tabDomain == null) return super.getDomainByTable(tableCode, -1);
    // For SP_HWZXWG_SGIP's table code at level 2, the ancestor list is [SP, SP_HW, SP_HWZXWG], so
    // index 1 gives SP_HW.
    return tabDomain.getDomain(domainLevel);
  }
  
  /**
   * Returns null for an unsupported level, or for a level whose property was not configured.
   */
  public List<String> getDatePoints(int domainLevel){
    switch(domainLevel){
      case -1:
        return tableDatePoints;
      case 1:
        return domain1DatePoints;
      case 2:
        return domain2DatePoints;
      case 3:
        return domain3DatePoints;
    }
    return null;
  }
  
  public static void main(String[] args) throws Exception {
    // Looks up table code "77", prints its level-2 ancestor, then prints the last partition of
    // level-1 code "2", which is P2P.
    DomainRelation domainRelation = new DomainRelationImpl();
    TableDomain tabDomain = (TableDomain)domainRelation.getDomain("77", -1);
    System.out.println(tabDomain.getDomain(2));
    BizDomain domain = domainRelation.getDomain("2", 1);
    System.out.println(domain.getLastMode());
  }
  
}
