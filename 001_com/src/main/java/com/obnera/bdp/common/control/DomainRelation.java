/*
 * Contract behind DomainHelper: it looks up a domain by code or by table at a level, and lists the
 * date points for a level.
 */
package com.obnera.bdp.common.control;

import java.util.List;

public interface DomainRelation {
	public BizDomain getDomain(String domainCode, int domainLevel);
	public BizDomain getDomainByTable(String tableCode, int domainLevel);
	public List<String> getDatePoints(int level);
}
