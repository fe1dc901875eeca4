/*
 * Submits a query task to QueryExecutor, then blocks the caller until the task reports through its
 * AsyncQuery, for at most twenty minutes. The task's Future is stored in the SyncLock, so a later
 * waitLastTask can block until that task completes and rethrow the error it recorded.
 */
package com.obnera.bdp.query.handle;

import com.obnera.bdp.query.call.CallParam;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.model.SyncKeeper;

import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class AsyncQueryHandler {

    private final static Logger log = Logger.getLogger(AsyncQueryHandler.class);

    public static QueryResult<DataRecord> distributeQuery(Handle handle, SyncKeeper.SyncLock syncLock) throws Exception{
        CallParam callParam = handle.getCall().getParam();
        String queryid = callParam.getQueryid();
        try {
            AsyncQueryCoordinator.AsyncQuery<DataRecord> asyncQuery = new AsyncQueryCoordinator.AsyncQuery<DataRecord>();
            // Registered under queryid before the task starts. The finally block removes the entry
            // whether the wait ends with a result, an error result or a timeout.
            AsyncQueryCoordinator.put(queryid, asyncQuery);
            Future<QueryResult<DataRecord>> future = QueryExecutor.submit(new QueryHandler.AsyncQueryHandleTask(handle, asyncQuery));
            syncLock.setObj(future);
            // wait at most 20 minutes for the result
            asyncQuery.waitResponse(1200000L);
            log.info(queryid+"------>wait stopped");
            return asyncQuery.getQueryResult();
        }finally {
            AsyncQueryCoordinator.remove(queryid);
        }
    }

    public static void waitLastTask(SyncKeeper.SyncLock syncLock) throws Exception{
        @SuppressWarnings("unchecked")
        Future<QueryResult<DataRecord>> rest = (Future<QueryResult<DataRecord>>)syncLock.getObj();
        if(rest != null) {
            // get blocks until the task completes. An error stored in the result is thrown here
            // rather than returned.
            QueryResult<DataRecord> queryResult = rest.get();
            if(queryResult.getError() != null) {
                throw queryResult.getError();
            }
        }
    }

}
