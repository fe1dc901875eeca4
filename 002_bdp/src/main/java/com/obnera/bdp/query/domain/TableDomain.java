/*
 * Maps each physical table to its third-level domain and to a performer class, and acts as a level
 * -1 BizDomain. Construction resolves the BizTable by constant name, instantiates the performer,
 * and records the ancestor chain top-down. getDomain indexes that chain by level, and the
 * BizDomain getters delegate to the table. DomainRelationImpl indexes these constants by table
 * code.
 */
package com.obnera.bdp.query.domain;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.query.domain.performer.P2P_HT_Performer;
import com.obnera.bdp.query.domain.performer.P2P_HW_Performer;
import com.obnera.bdp.query.domain.performer.P2P_ZX_Performer;
import com.obnera.bdp.query.domain.performer.SP_HW_SGIP_Performer;
import com.obnera.bdp.query.domain.performer.SP_HW_SMPP_Performer;
import com.obnera.bdp.query.domain.performer.SP_ZX_Performer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public enum TableDomain implements BizDomain {

  /**
   * The externalTabCode values run from 1 to 21 and are separate from the BizTable code used as
   * the map key.
   */
  SP_ZXHYWG_111("1", Domain3.SP_ZXHYWG, SP_ZX_Performer.class)
  ,SP_ZXHYWG_112("2", Domain3.SP_ZXHYWG, SP_ZX_Performer.class)
  ,SP_ZXHYWG_121("3", Domain3.SP_ZXHYWG, SP_ZX_Performer.class)
  ,SP_ZXHYWG_122("4", Domain3.SP_ZXHYWG, SP_ZX_Performer.class)
  ,SP_ZXHYWG_131("5", Domain3.SP_ZXHYWG, SP_ZX_Performer.class)
  ,SP_ZXHYWG_132("6", Domain3.SP_ZXHYWG, SP_ZX_Performer.class)
  
  ,SP_HWZXWG_SGIP("7", Domain3.SP_HWZXWG, SP_HW_SGIP_Performer.class)
  ,SP_HWZXWG_SMPP("8", Domain3.SP_HWZXWG, SP_HW_SMPP_Performer.class)
  
  ,SP_ZXQWWG_111("9", Domain3.SP_ZXQWWG, SP_ZX_Performer.class)
  ,SP_ZXQWWG_112("10", Domain3.SP_ZXQWWG, SP_ZX_Performer.class)
  ,SP_ZXQWWG_121("11", Domain3.SP_ZXQWWG, SP_ZX_Performer.class)
  ,SP_ZXQWWG_122("12", Domain3.SP_ZXQWWG, SP_ZX_Performer.class)
  ,SP_ZXQWWG_131("13", Domain3.SP_ZXQWWG, SP_ZX_Performer.class)
  ,SP_ZXQWWG_132("14", Domain3.SP_ZXQWWG, SP_ZX_Performer.class)
  
  ,SP_ZXBSWG_111("15", Domain3.SP_ZXBSWG, SP_ZX_Performer.class)
  ,SP_ZXBSWG_112("16", Domain3.SP_ZXBSWG, SP_ZX_Performer.class)
  ,SP_ZXBSWG_121("17", Domain3.SP_ZXBSWG, SP_ZX_Performer.class)
  ,SP_ZXBSWG_122("18", Domain3.SP_ZXBSWG, SP_ZX_Performer.class)
  
  ,P2P_ZXWG("19", Domain3.P2P_ZXWG, P2P_ZX_Performer.class)
  ,P2P_HWWG("20", Domain3.P2P_HWWG, P2P_HW_Performer.class)
  ,P2P_HTWG("21", Domain3.P2P_HTWG, P2P_HT_Performer.class)
  ;
  
  /**
   * This is an instance field because an enum constructor may not read the enum's non-constant
   * static fields.
   */
  private final Logger log = Logger.getLogger(TableDomain.class);
  
  /**
   * Found through BizTable by the constant's name, so renaming a constant changes the lookup, and
   * it may be null.
   */
  public final BizDomain table;
  public final String externalTabCode;
  public final BizDomain parent;
  public final DomainPerformer performer;
  /**
   * Holds the ancestors ordered from level 1 down, so index level-1 gives the domain at that
   * level.
   */
  private List<BizDomain> domains = new ArrayList<BizDomain>();
  
  private TableDomain(String externalTabCode, BizDomain parent, Class<? extends DomainPerformer> performerClazz) {
    this.table = BizTable.getTableByName(this.name());
    this.externalTabCode = externalTabCode;
    this.parent = parent;
    BizDomain pp = parent;
    try {
      // Requires an accessible no-argument constructor. Each constant gets its own performer
      // instance.
      this.performer = performerClazz.newInstance();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new RuntimeException();
    }
    // 由顶级到底级依次收集上级业务域
    while(pp != null){
      domains.add(0, pp);
      pp = pp.getParent();
    }
  }
  
  public String getExternalTabCode() {
    return externalTabCode;
  }
  
  public BizDomain getDomain(int level){
    if(level == -1) return this.table;
    if(level == 0) return null;
    // Levels 1 to 3 are valid. 4 or -2 throws IndexOutOfBoundsException.
    return domains.get(level - 1);
  }

  @Override
  public int level() {
    // -1 marks table level, the same value DomainRelationImpl uses for table lookups.
    return -1;
  }

  @Override
  public BizDomain getParent() {
    return this.parent;
  }

  /**
   * This getter and those below delegate to table, so they need it to be non-null.
   */
  @Override
  public String getCode() {
    return this.table.getCode();
  }

  @Override
  public String getName() {
    return this.table.getName();
  }
  
  @Override
  public int getModeCount() {
    return this.table.getModeCount();
  }

  @Override
  public int getMode(int index) {
    return this.table.getMode(index);
  }
  
  @Override
  public int getLastMode() {
    return this.table.getLastMode();
  }

  public static void main(String[] args) throws Exception {
  }

}
