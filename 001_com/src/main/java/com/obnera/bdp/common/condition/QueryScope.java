/*
 * Mutable holder for the CtlMsg and HRowVersion that the assistants receive with each conversion.
 * The constructor sets both, the setters may replace either later, and nothing here checks for
 * null.
 */
package com.obnera.bdp.common.condition;

import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.HRowVersion;

/**
 * 查询范围,附带额外的参数
 * 
 */
public class QueryScope {
	private CtlMsg ctlMsg;
	
	private HRowVersion rowVersion;
	
	public QueryScope(CtlMsg ctlMsg,HRowVersion rowVersion){
		this.ctlMsg = ctlMsg;
		this.rowVersion = rowVersion;
	}

	public CtlMsg getCtlMsg() {
		return ctlMsg;
	}

	public void setCtlMsg(CtlMsg ctlMsg) {
		this.ctlMsg = ctlMsg;
	}

	public HRowVersion getRowVersion() {
		return rowVersion;
	}

	public void setRowVersion(HRowVersion rowVersion) {
		this.rowVersion = rowVersion;
	}

}
