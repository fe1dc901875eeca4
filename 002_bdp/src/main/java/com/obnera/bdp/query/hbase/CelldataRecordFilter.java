/*
 * Filters records by rewriting their time columns before other checks run. When the cell table
 * does not keep original times, each time column string in the record map is replaced, in place,
 * by the numeric timestamp that the table's TimeColumn class computes. The record itself is
 * changed, so later readers see the converted values. Every path through filterRecord returns
 * false.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeColumn;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.search.RecordFilter;
import com.obnera.bdp.query.search.SearchConditionWrapper;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicLong;

public class CelldataRecordFilter implements RecordFilter {

    public final HRowSchema rowSchema;

    public final SearchConditionWrapper conditionWrapper;

    public final QuerySession session;

    protected AtomicLong count = new AtomicLong();

    /**
     * One TimeColumn per thread, so parse state in a TimeColumn instance is never shared between
     * threads that use the same filter.
     */
    private ThreadLocal<TimeColumn> timeTL = new ThreadLocal<>();

    public CelldataRecordFilter(HRowSchema rowSchema, SearchConditionWrapper conditionWrapper, QuerySession session) {
        this.rowSchema = rowSchema;
        this.conditionWrapper = conditionWrapper;
        this.session = session;
    }


    @Override
    public boolean filterRecord(DataRecord record, CtlMsg ctlMsg, TableConfig tabConfig, TabQueryGroup tabGroup)
            throws Exception {
        if (!tabConfig.getCellHtabConfig().isTimeOriginal()) {
            TimeColumn tc = timeTL.get();
            if (tc == null) {
                // The TimeColumn is created by reflection and needs a public constructor that
                // takes a TableConfig. It is built from the tabConfig of this thread's first call
                // and then reused for later calls, even if a different tabConfig is passed.
                Constructor<? extends TimeColumn> constructor = tabConfig.getTimeClass().getConstructor(TableConfig.class);
                tc = constructor.newInstance(tabConfig);
                timeTL.set(tc);
            }
            for (String timeColumn : tabConfig.getTimeColumns()) {
                String xdrtime = (String) record.getRecordMap().get(timeColumn);
                // Columns missing from the record are skipped. A non-String value here makes the
                // cast throw.
                if (xdrtime != null) {
                    long xdrtimestamp = tc.getTimestamp(xdrtime);
                    record.getRecordMap().put(timeColumn, String.valueOf(xdrtimestamp));
                }
            }
        }
        return false;
    }
}
