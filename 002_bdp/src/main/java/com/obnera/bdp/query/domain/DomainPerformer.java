/*
 * Per-table check of a record against a mode and phone; TableDomain instantiates one reflectively.
 */
package com.obnera.bdp.query.domain;

import com.obnera.bdp.query.model.DataRecord;

public interface DomainPerformer {
  
  public boolean filterSecondPhone(DataRecord dr, int mode, String phone);
  
}
