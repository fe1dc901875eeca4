/*
 * Read-only view of a business domain: code, name, level, parent and indexed modes.
 */
package com.obnera.bdp.common.control;

public interface BizDomain {
	public int level();
	
	public BizDomain getParent();
	
	public String getCode();
	
	public String getName();
	
	public int getModeCount();
	
	public int getMode(int idx0);
	
	public int getLastMode();
}
