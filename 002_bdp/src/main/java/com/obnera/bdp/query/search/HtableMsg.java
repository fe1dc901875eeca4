/*
 * Key that pairs a table code with the calendar day of a timestamp, so timestamps on the same day
 * for one table count as one entry. Equality and hashing use only the day string and table code
 * and ignore the exact datetime; the comparator orders by day, then by table code.
 */
package com.obnera.bdp.query.search;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class HtableMsg  implements Comparator<HtableMsg>{
	private String formatDay;
	private String biztabCode;
	private long datetime;
	public HtableMsg(long datetime,String biztabCode){
		// SimpleDateFormat uses the JVM default time zone, so the same millisecond can fall on
		// different days on hosts in different zones.
		SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd");
		formatDay=sf.format(new Date(datetime));
		this.biztabCode=biztabCode;
		this.datetime=datetime;
	}
	public String getFormatDay() {
		return formatDay;
	}
	public void setFormatDay(String formatDay) {
		this.formatDay = formatDay;
	}
	public String getBiztabCode() {
		return biztabCode;
	}
	public void setBiztabCode(String biztabCode) {
		this.biztabCode = biztabCode;
	}
	public long getDatetime() {
		return datetime;
	}
	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((biztabCode == null) ? 0 : biztabCode.hashCode());
		result = prime * result
				+ ((formatDay == null) ? 0 : formatDay.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HtableMsg other = (HtableMsg) obj;
		if (biztabCode == null) {
			if (other.biztabCode != null)
				return false;
		} else if (!biztabCode.equals(other.biztabCode))
			return false;
		if (formatDay == null) {
			if (other.formatDay != null)
				return false;
		} else if (!formatDay.equals(other.formatDay))
			return false;
		return true;
	}
	/**
	 * Compares the two arguments, not this instance; the yyyy-MM-dd form makes string order match
	 * date order, and a null day or code throws NullPointerException.
	 */
	@Override
	public int compare(HtableMsg o1, HtableMsg o2) {
		int v=0;
		if((v=o1.formatDay.compareTo(o2.formatDay))!=0){
			return v;
		}else{
			return o1.biztabCode.compareTo(o2.biztabCode);
		}
	}
	 
}
