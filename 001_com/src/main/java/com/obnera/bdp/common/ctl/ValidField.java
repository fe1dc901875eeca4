/*
 * Field names whose positions RichCtlConfig.getValidIndx looks up.
 */
package com.obnera.bdp.common.ctl;

/**
 * 构建RowKey用到的字段，枚举名即ctl中的字段名
 */
public enum ValidField {
	CELL_ID, IMSI, MSISDN
}
