/*
 * Runs one page of a sequential number search. It walks the condition's table messages, then
 * day-sized time slices, then each number, calling search directly for each one. Resume state is a
 * table index, a period index, a number index and the next start row, all held in an
 * IdentitySimpleCursor in the session. When the accumulated count reaches the limit, it saves
 * those values and returns. When every table is done, it marks the offset completed.
 */
package com.obnera.bdp.query.hbase.identity;

import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.common.util.CalendarUtil;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.hbase.HRowSchema;
import com.obnera.bdp.query.hbase.HSearchFeedback;
import com.obnera.bdp.query.hbase.HTablePool;
import com.obnera.bdp.query.hbase.HbaseQueryShard;
import com.obnera.bdp.query.hbase.HbaseSearchProcessor;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.model.UserIdentity;
import com.obnera.bdp.query.search.RecordHandler;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.search.split.SplitPointer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Description: 直接根据表编码按天查询号码
 * <br/>
 */
public class IdentitySimpleSearchProcessor extends HbaseSearchProcessor {
	
	private static final Logger log = Logger.getLogger(IdentitySimpleSearchProcessor.class);
	
	public IdentitySimpleSearchProcessor(HRowSchema rowSchema, RecordHandler recordHandler, HTablePool htablePool) {
		super(rowSchema, recordHandler, htablePool);
	}


	@Override
	public ResultProgress process(int searchPosition) throws Exception {
		QuerySession session = recordHandler.session;
		String queryId = session.getQueryid();
		// The first call creates the offset and registers it per search position, so later calls
		// resume from its saved indices.
		IdentitySimpleCursor offset = (IdentitySimpleCursor) session.getOffset(searchPosition);
		if(offset==null) {
			offset = new IdentitySimpleCursor();
			session.setOffset(searchPosition, offset);
		}
		SearchCondition searchCondition = hbaseCondition.getSearchCondition();
		
		long startTime = searchCondition.getStarttime().getTime();
        long endTime = searchCondition.getEndtime().getTime();
        // Slices are aligned to midnight of the start day, so only the first and last slices are
        // clipped to the query range.
        long startDaytime = CalendarUtil.getDayStart(startTime);
		//号码列表
		List<String> identityLst = new ArrayList<String>();
		// For each user, the msisdn and then the imsi are added, skipping nulls. The saved number
		// index points into this list.
		for(UserIdentity user : searchCondition.getUsers()){
			if (user.getMsisdn()!=null) {
				identityLst.add(user.getMsisdn());
			}
			if (user.getImsi()!=null) {
				identityLst.add(user.getImsi());
			}
		}
		ResultProgress queryProgress = new ResultProgress(queryId);
				
		//检查待查询列表
		int biztabIndex = offset.getBiztabIndex();
		
		for(int n=biztabIndex;n<searchCondition.getTabmsgs().size();n++) {
			
			if(QuerySession.isClosed(session)){
				return null;
	    	}
			
			CtlMsg tabMsg = (CtlMsg) searchCondition.getTabmsgs().get(n);
			
			String tabCode = tabMsg.tableCode;
            BizTable bizTab = BizTable.getTableByCode(tabCode);

			
			//初始化时间段
                int beforeAccumulateCount = queryProgress.getAccumulateCount();
                long periodStartTime = 0;
                long periodEndTime = 0;
                // Because n starts at biztabIndex, the saved period is used only for the first
                // table visited.
                int periodIndex =  (n<=biztabIndex ? offset.getPeriodIndex() : 0);
                for(int i=periodIndex; ; i++){
                    if(periodEndTime>=endTime)
                        break;
                    //按天生成时间查询分区
                    if(QuerySession.isClosed(session)){
                        return null;
                    }
                    // Example: a start of 10:00 on day 1 and an end of 15:00 on day 3 give [10:00
                    // d1, 00:00 d2], then all of d2, then [00:00 d3, 15:00 d3]. After the third
                    // slice periodEndTime equals endTime, so the loop stops. The i*86400000L
                    // product is computed in long.
                    periodStartTime = startDaytime + i*86400000L;
                    if(periodStartTime<startTime) periodStartTime = startTime;
                    periodEndTime = startDaytime + (i+1)*86400000L;
                    if(periodEndTime>endTime) periodEndTime = endTime;
                    TimeScope timeScope = TimeScope.getTimeScope(periodStartTime, periodEndTime);

                    log.debug(queryId+"------>"+timeScope.getLowerDay());

                    // The saved number index applies only to the resumed table's first slice,
                    // since i starts at periodIndex.
                    int identityPointer = ( n<=biztabIndex && i<=periodIndex ) ? offset.getPointer() : 0;

                    for(int j=identityPointer;j<identityLst.size();j++) {
                        if(QuerySession.isClosed(session)){
                            return null;
                        }
                        String identity = identityLst.get(j);
                        //查询
                        byte[] regionStartkey = (byte[]) null;
                        // Only the first number of a resumed slice starts from the saved row key;
                        // every later number is searched from a null start key.
                        if(n<=biztabIndex && i<=periodIndex &&  j<=identityPointer){
                            regionStartkey = offset.getStartkey();
                            if(regionStartkey!=null){
                                log.debug("regionStartkey:"+rowSchema.getHRowVersion(regionStartkey).toString(regionStartkey));
                            }else{
                                log.debug("regionStartkey:null");
                                // A null saved key while handling MSG_GETDATA skips the resumed
                                // number entirely.
                                if(recordHandler.replyWorker.getCallCommand()==Command.MSG_GETDATA)
                                    continue;
                            }
                        }
                        HSearchFeedback feedback = search(null, queryProgress, new SplitPointer.SimpleSplitPointer(j),
                                new HbaseQueryShard(rowSchema.getHTableType(), bizTab, identity, null, null),
                                timeScope, regionStartkey);
                        // On reaching the limit, the current table, slice and number are saved
                        // together with the feedback's next row, so the next call continues inside
                        // this number's results.
                        if(queryProgress.getAccumulateCount()>=hbaseCondition.getLimit()) {
                            int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
                            log.info(queryId+"------>"+tabCode+" 表查询数据条数:"+tabGetCount);
                            log.info(queryId+"------>号码查询返回数据条数:"+queryProgress.getAccumulateCount());
                            offset.setBiztabIndex(n);
                            offset.setPeriodIndex(i);
                            offset.setPointer(j);
                            offset.setStartkey(feedback.getNextRow());
                            return queryProgress;
                        }
                        // The count logged here is the running total for the call, not the count
                        // for this number alone.
                        log.info(queryId+"------>"+tabCode+":"+identity+" 号码查询数据条数:"+queryProgress.getAccumulateCount());
                    }
                }
                int tabGetCount = queryProgress.getAccumulateCount() - beforeAccumulateCount;
                log.info(queryId+"------>"+tabCode+" 表查询数据条数:"+tabGetCount);
            }
		
		// Every table, slice and number was searched without hitting the limit.
		offset.setCompleted(true);
		return queryProgress;
	}

}
