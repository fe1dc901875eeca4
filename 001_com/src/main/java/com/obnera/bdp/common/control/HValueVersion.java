/*
 * Contract for finding a record's offset within value bytes, given the offset of the record before
 * it.
 */
package com.obnera.bdp.common.control;

/**
 * 值版本复制器
 */
public interface HValueVersion {

	public int getRecordOffset(byte[] b, int offset, int prevRecordOffset);

}
