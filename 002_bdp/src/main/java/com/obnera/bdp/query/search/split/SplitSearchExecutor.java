/*
 * Holds one process-wide executor for split search tasks, created when the class loads and shared
 * by every execute and submit call. Pool sizes, keep-alive seconds and the queue bound come from
 * QueryConstant. The hook attached to it does nothing before or after a task.
 */
package com.obnera.bdp.query.search.split;

import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.executor.CommonTaskExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 索引分片任务执行器
 */
public class SplitSearchExecutor {

    private static final Logger log = Logger.getLogger(SplitSearchExecutor.class);

    /**
     * Set once by startService and then shared. If the static block's startup fails, the error is
     * only logged and the field stays null.
     */
    private static CommonTaskExecutor queryExecutor;

    static {
        try {
            startService();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public static synchronized void startService() throws Exception {
        // The method is synchronized and checks this field first, so repeated calls create the
        // executor at most once.
        if (queryExecutor != null)
            return ;
        CommonTaskExecutor.HookCallable hook = new SplitQueryHook();
        queryExecutor = new CommonTaskExecutor(QueryConstant.splitQueryCorePoolSize, QueryConstant.splitQueryMaximumPoolSize, QueryConstant.splitQueryKeepAliveSeconds,
        		TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(QueryConstant.splitQueryMaximumQueueSize.intValue()), true, hook);
        // Idle core threads also time out after the keep-alive, so an unused pool can shrink to no
        // threads.
        queryExecutor.allowCoreThreadTimeOut(true);
    }

    public static void execute(Runnable task) {
    	queryExecutor.execute(task);
    }

    public static Future<SplitSearchTask.TaskResult> submit(Callable<SplitSearchTask.TaskResult> task) {
        return queryExecutor.submit(task);
    }

    /**
     * Writes the running-task count and the waiting-queue length as one log line.
     */
    public static void printStatus() {
        log.info(new StringBuilder("SplitQueryActiveCount:").append(queryExecutor.getActiveCount())
                .append(" SplitQueryQueueSize:").append(queryExecutor.getQueue().size()).toString());
    }

    public static class SplitQueryHook implements CommonTaskExecutor.HookCallable {

        @Override
        public void beforeExecute(Thread t, Runnable r) {
        }

        @Override
        public void afterExecute(Runnable r, Throwable t) {
        }

    }
}
