/*
 * Holds shared constants used across the program. These include configuration property keys for
 * HBase dates, gateways, VIP, market, eNodeB, export and job-queue settings. There are also short
 * numeric code strings, tab delimiters, and numeric values such as a compaction threshold, a scan
 * caching size and the length of a day in milliseconds.
 */
package com.obnera.bdp.common.biz;

public class ResConstant {

	public static final String HTABLE_ROW_DATE_KEY = "htable.row.date";
	
	public static final String HTABLE_DATE_KEY = "htable.date";
	
	
	public static final String BIZ_SGW_KEY = "biz.sgw";
	public static final String BIZ_GBIUU_SGW_KEY = "biz.gbiuu.sgw";

	public static final String BIZ_VIP_KEY = "biz.vip";

	public static final String s1uHttpBiztab = "31";
	/**
	 * Same value as mmeBiztab below, so the two names can be used interchangeably.
	 */
	public	static final String s1MmeBiztab = "39";
	public	static final String gbiuuHttpBiztab = "65";

	public static final String BIZ_MARKET_KEY = "biz.market";

	public static final String BIZ_ENODEB_KEY = "biz.enodeb";

	public static final String EXPORT_LIMIT = "export.limit";

	public static final String EXPORT_TABLES = "export.tables";
	
	public static final String EXPORT_TABLES_NAME = "export.tables.name";
	
	public static final String EXPORT_FIELDS = "export.fields";
	
	public static final String EXPORT_FIELDS_NAME = "export.fields.name";
	

	/**
	 * Ends with a dot, unlike the other keys, so a full key needs a suffix appended to it.
	 */
	public static final String BIZTAB_FIELDS_KEY_BASE = "biztab.fields.";
	
	public static final String MAPRED_JOB_QUEUE_NAME = "mapred.job.queue.name";

	public static final String delimiter = "\t";

	/**
	 * Same tab character as delimiter, so records split with either one break apart at the same
	 * points.
	 */
	public static final String bizItem_delimiter = "\t";
	//默认compaction阀值
	public static final int compactionThreshold = 15;

	public final static String data1 = "a";

	public final static String exportItem = "000";

	/**
	 * errorData through gbiuuSgwList use the strings "0" to "12", each distinct within that group.
	 */
	public final static String errorData = "0";

	public final static String typeData = "1";

	public final static String subTypeData = "2";

	public final static String sgwData = "3";

	public final static String sgwList = "4";

	public final static String vipCount = "5";

	public final static String ratioData = "6";

	public final static String mmeList = "7";

	public final static String downRate = "8";
	public final static String cellList = "9";
	public final static String enbList = "10";

	//GBIUU网关信息
	public final static String gbiuuSgwData = "11";
	public final static String gbiuuSgwList = "12";
	
	
	public static final String tabCount = "50";
	public static final String httpRatio = "100";
	
	public static final String mmeBiztab = "39";
	
	public  static final int outTotal = 24;

	public static final int scanCaching = 5000;

    /**
     * 24 hours times 3,600,000 ms per hour gives 86,400,000 ms; the L suffix makes the arithmetic
     * long.
     */
    public static final long period_day = 24 * 3600000L;

	/**
	 * Six-digit time strings spanning a whole day, from 000000 up to 235959.
	 */
	public static final String dayPeriod_startTime = "000000";
	public static final String dayPeriod_endTime = "235959";

    /**
     * transaction_get and transaction_post reuse "5" and "6", the same strings as vipCount and
     * ratioData, so the value alone does not tell the two groups apart.
     */
    public static final String transaction_get = "5";

    public static final String transaction_post = "6";

    public static final String coderate_valid = "1";

    public static final String coderate_invalid = "2";


}
