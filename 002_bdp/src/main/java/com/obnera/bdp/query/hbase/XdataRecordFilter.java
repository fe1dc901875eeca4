/*
 * Checks records of a user query and normalises their time columns. The constructor indexes the
 * queried users by MSISDN and IMSI. For each record, filterRecord cross-checks the record's MSISDN
 * and IMSI against those indexes and may return true on a mismatch. Otherwise it rewrites the
 * configured time columns as millisecond strings and returns false.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeColumn;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.model.UserIdentity;
import com.obnera.bdp.query.search.RecordFilter;
import com.obnera.bdp.query.search.SearchConditionWrapper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class XdataRecordFilter implements RecordFilter {

	private static final Logger	log = Logger.getLogger(XdataRecordFilter.class);

	public final HRowSchema rowSchema;
    
    public final SearchConditionWrapper conditionWrapper;
	
	public final QuerySession session;
    
	/**
	 * Shared by all threads using this filter. Only the mismatch that first brings it to 1 is
	 * logged.
	 */
	protected AtomicLong count = new AtomicLong();
	
	// 每个线程一份TimeColumn实例化对象
    private ThreadLocal<TimeColumn> timeTL = new ThreadLocal<>();

	/**
	 * Both maps stay null when no queried user has that field. For duplicate keys, the later user
	 * in the list wins.
	 */
	private Map<String, UserIdentity> msisdnSet = null;
	private Map<String, UserIdentity> imsiSet = null;
	

    public XdataRecordFilter(HRowSchema rowSchema, SearchConditionWrapper conditionWrapper, QuerySession session) {
        this.rowSchema = rowSchema;
        this.conditionWrapper = conditionWrapper;
        this.session = session;

        
        List<UserIdentity> users = conditionWrapper.getSearchCondition().getUsers();
		if (users != null) {
			for (UserIdentity user : users) {
				if (user.getMsisdn() != null) {
					if (msisdnSet == null)
						msisdnSet = new HashMap<>();
					msisdnSet.put(user.getMsisdn(), user);
				}
				if (user.getImsi() != null) {
					if (imsiSet == null)
						imsiSet = new HashMap<>();
					imsiSet.put(user.getImsi(), user);
				}
			}
		}
    }
    
    @Override
    public boolean filterRecord(DataRecord record, CtlMsg ctlMsg, TableConfig tabConfig, TabQueryGroup tabGroup) throws Exception {
    	// MSISDN手机号码过滤
		if (conditionWrapper.getSearchCondition().getUsers() != null) {
			UserIdentity user = null;
			String msisdn = (String) record.getRecordMap().get("MSISDN");
			String imsi = (String) record.getRecordMap().get("IMSI");
			// The cross-check runs only when both indexes exist and the record carries both
			// fields; otherwise it goes straight to time conversion.
			if (msisdnSet != null && msisdn != null && imsiSet != null && imsi != null) {
				// Unknown MSISDN with a known IMSI. For example, the IMSI belongs to a queried
				// user whose listed MSISDN differs, and the record is flagged only if that user
				// was queried by MSISDN.
				if (!msisdnSet.containsKey(msisdn)) {
					user = imsiSet.get(imsi);
					if (user != null && user.getMsisdn() != null) {
						if (count.incrementAndGet() <= 1) {
							log.warn(session.getQueryid() + "------>" + user.getMsisdn() + " MSISDN对应IMSI错误：" + imsi);
							log.debug("recordMap:"+record.getRecordMap());
						}
						if (user.isSourceMsisdn())
							return true;
					}
				}
				// The mirror case: unknown IMSI with a known MSISDN. The record is flagged only
				// when the matching user was not queried by MSISDN.
				if (!imsiSet.containsKey(imsi)) {
					user = msisdnSet.get(msisdn);
					if (user != null && user.getImsi() != null) {
						if (count.incrementAndGet() <= 1) {
							log.warn(session.getQueryid() + "------>" + user.getImsi() + " IMSI对应MSISDN错误：" + msisdn);
							log.debug("recordMap:"+record.getRecordMap());
						}
						if (!user.isSourceMsisdn())
							return true;
					}
				}
			}
		}
    	
    	// 根据配置中的timecolumn转换成毫秒数
		if (!tabConfig.getIdentityHtabConfig().isTimeOriginal()) {
	    	// 需要转换时间字符串成时间戳
	    	TimeColumn tc = timeTL.get();
	    	// The TimeColumn is built by reflection through its constructor that takes a
	    	// TableConfig. A missing constructor throws NoSuchMethodException out of filterRecord.
	    	if (tc == null) {
		    	Constructor<? extends TimeColumn> constructor = tabConfig.getTimeClass().getConstructor(TableConfig.class);
		    	tc = constructor.newInstance(tabConfig);
		    	timeTL.set(tc);
	    	}
			for (String timeColumn : tabConfig.getTimeColumns()) {
				String xdrtime = (String) record.getRecordMap().get(timeColumn);
				if (xdrtime != null) {
				     // The string value is replaced in place by its timestamp as a decimal string.
				     // Absent columns are left untouched.
				     long xdrtimestamp = tc.getTimestamp(xdrtime);
				     record.getRecordMap().put(timeColumn, String.valueOf(xdrtimestamp));
				}
			}
		}

		return false;
    }

}
