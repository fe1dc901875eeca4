/*
 * Wraps a parsed control message, exposing its table code and version for row keys, and field
 * positions looked up by name.
 */
package com.obnera.bdp.common.ctl;

import com.obnera.bdp.common.control.CtlMsg;

/**
 * 入库用的ctl控制信息，取自CtlMsg：表代码、ctl版本、字段位置
 */
public class RichCtlConfig {

	private final CtlMsg ctlMsg;
	private final CtlConfig ctlConfig;

	public RichCtlConfig(CtlMsg ctlMsg) {
		this.ctlMsg = ctlMsg;
		// These values are read once here, and the CtlConfig keeps the values taken at
		// construction.
		this.ctlConfig = new CtlConfig(ctlMsg.tableCode, ctlMsg.version.v);
	}

	public CtlConfig getCtlConfig() {
		return ctlConfig;
	}

	/**
	 * 字段在记录中的位置，表中没有该字段时为-1
	 */
	public Short getValidIndx(ValidField validField) {
		// The int position from CtlMsg is narrowed to short, so a missing field's -1 stays -1.
		return (short) ctlMsg.getFieldIndexByName(validField.name());
	}

	/**
	 * 写入RowKey的表代码和ctl版本
	 */
	public static class CtlConfig {
		public final String tableId;
		public final int version;

		public CtlConfig(String tableId, int version) {
			this.tableId = tableId;
			this.version = version;
		}
	}
}
