/*
 * Contract for reading table code, hour, time and control version from row bytes at an offset,
 * testing them against a TimeRange and rendering them as text.
 */
package com.obnera.bdp.common.control;

/**
 * 行版本复制器
 */
public interface HRowVersion {
	public int length();
	
	public int mode();
	
	public String getTabCode(byte[] b, int offset) ;
	
	public String getHour(byte[] b, int offset) ;
	
	public String getTime(byte[] b, int offset);
	
	public String getCtlVersion(byte[] b, int offset);

	public boolean between(byte[] b, int offset, TimeRange timeRange);
	
	public String toString(byte[] b);

	public String toString(byte[] b, int offset, int length);
}
