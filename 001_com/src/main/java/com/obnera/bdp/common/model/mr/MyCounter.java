package com.obnera.bdp.common.model.mr;

/**
 * Enum constants usable as Hadoop counter names for task statistics.
 */
public enum MyCounter {
	HANDLE, SUCCESS, FAILURE,
	
	FILTER, IGNORE,
	
	RESULT, CONDITION1, CONDITION2, CONDITION3,
	
	TOTAL, S1U, S1MME, GBIUU, DUPLICATE,
	
	NEWOUT, CLOSEOUT;
}
