/*
 * Caps how many split search tasks for one query run at once, and tracks their futures by pointer.
 * putTask submits to SplitSearchExecutor, but when taskLimit tasks are in flight it first either
 * waits or gives up. completeTask must run once per submitted task, or its slot is never freed; it
 * also wakes one waiter. It then either forgets the task's future or, if the task returned a
 * cursor, blocks all new submissions. The result getters later block on whichever futures remain.
 */
package com.obnera.bdp.query.search.split;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import com.obnera.bdp.query.search.split.SplitSearchTask.TaskResult;

public class SplitTaskCoordinator {

	private static final Logger log = Logger.getLogger(SplitTaskCoordinator.class);
	
	public final String queryId;
	
	/**
	 * Maximum number of tasks submitted but not yet passed to completeTask.
	 */
	private int taskLimit;
	
	private SplitSearchHook hook;
	
	public static interface SplitSearchHook {
		public void beforeExecute(SplitSearchTask splitSearchTask);
		public void afterExecute(SplitSearchTask splitSearchTask);
	}

	public SplitTaskCoordinator(String queryId, int taskLimit) {
		this.queryId = queryId;
		this.taskLimit = taskLimit;
	}
	
	public SplitTaskCoordinator(String queryId, int taskLimit, SplitSearchHook hook) {
		this.queryId = queryId;
		this.taskLimit = taskLimit;
		this.hook = hook;
	}
	
	public static final int printLimit = 2;
	
	private AtomicLong errorCount = new AtomicLong();
	private AtomicLong splitCount = new AtomicLong();
	
	/**
	 * Highest value taskCurrentCount has reached; it appears only in debug output.
	 */
	private int parallelCount;
	
    private final ReentrantLock lock = new ReentrantLock(false);

    private final Condition condtion1 = lock.newCondition();
    
    /**
     * Tasks submitted and not yet completed; read and changed only while holding lock.
     */
    private int taskCurrentCount;
    
    /**
     * Set once a completed task carries a cursor; after that putTask submits nothing more and
     * returns null.
     */
    private boolean terminate;
    
    /**
     * The TreeMap keeps futures sorted by pointer, so the result lists below follow pointer order.
     */
    private Map<SplitPointer, Future<TaskResult>> taskContext = new TreeMap<SplitPointer, Future<TaskResult>>();
    
    public Future<TaskResult> putTask(SplitSearchTask splitSearchTask, boolean lightDriver) throws ExecutionException, InterruptedException {
    	Future<TaskResult> future;
    	// Checked before locking. Once incrementError has been called, every later submission
    	// fails with ExecutionException.
    	if (errorCount.get() > 0) {
    		throw new ExecutionException(new Throwable("执行任务异常"));
    	}
    	lock.lockInterruptibly();
    	try {
    		// When full, the call returns null at once if lightDriver is false, or otherwise
    		// blocks until completeTask signals a free slot.
    		if (taskCurrentCount >= taskLimit) {
    			if (!lightDriver)
    				return null;
    			condtion1.await();
    		}
    		// Checked after any wait, because a task with a cursor may have completed meanwhile.
    		// Null tells the caller nothing was submitted.
    		if (terminate)
    			return null;
    		future = SplitSearchExecutor.submit(splitSearchTask);
    		taskCurrentCount ++;
    		if (parallelCount < taskCurrentCount)
    			parallelCount = taskCurrentCount;
    		// A pointer already present has its earlier future replaced. The duplicate is only
    		// logged, not rejected.
    		Future<TaskResult> oldFuture = taskContext.put(splitSearchTask.splitPointer, future);
    		if (oldFuture != null) {
    			Exception ex = new Exception(new StringBuilder("分片任务标识重复").append(splitSearchTask.splitPointer).toString());
    			log.error(ex.getMessage(), ex);
    		}
    		if (hook != null)
    			hook.beforeExecute(splitSearchTask);
        	return future; 
    	}finally{
    		lock.unlock();
    	} 
    }
    
    /**
     * Lets the handler advance the pointer, then submits in waiting mode. This form returns null
     * only after termination, not because the coordinator is full.
     */
    public Future<TaskResult> putTask(SplitSearchTask splitSearchTask) throws Exception {
    	splitSearchTask.splitHandler.nextSplit(splitSearchTask, splitSearchTask.splitPointer);
    	return putTask(splitSearchTask, true);
    }
    
    public void completeTask(SplitSearchTask splitSearchTask) throws Exception {
    	// The handler's completion callback runs before the lock is taken.
    	splitSearchTask.splitHandler.completeSplit(splitSearchTask, splitSearchTask.splitPointer);
    	lock.lockInterruptibly();
    	try {
    		taskCurrentCount --;
    		// A task with a cursor keeps its future for the result getters and ends submission.
    		// Any other task's future is removed from taskContext.
    		if (splitSearchTask.taskResult != null && splitSearchTask.taskResult.splitCursor != null) {
        		terminate = true;	
    		}else{
    			taskContext.remove(splitSearchTask.splitPointer);
    		}
    		// Wakes one thread blocked in putTask, matching the single slot just freed.
    		condtion1.signal();
    		if (hook != null)
    			hook.afterExecute(splitSearchTask);
    		// Logs the counters when the last task still running after termination finishes.
    		if (terminate && taskCurrentCount == 0) {
    			log.debug(new StringBuilder(String.valueOf(queryId)).append("------>").append(debugCount()).toString());
    		}
    	}finally{
    		lock.unlock();
    	}
    }
 
    public long incrementError() {
    	return errorCount.incrementAndGet();
    }
    
    public long incrementSplit() {
    	return splitCount.incrementAndGet();
    }
    
    public long getErrorCount() {
    	return errorCount.get();
    }
    
    public long getSplitCount() {
    	return splitCount.get();
    }

    private String debugCount() {
    	return new StringBuilder().append("splitCount[").append(splitCount.get()).append("]")
    	    .append(" parallelCount[").append(parallelCount).append("]")
    	    .append(" errorCount[").append(errorCount.get()).append("]").toString();
    }
    
	/**
	 * Copies the futures under the lock, so callers can block on get() without holding it.
	 */
	private List<Future<TaskResult>> getFutureList() throws InterruptedException {
    	lock.lockInterruptibly();
    	try {
        	List<Future<TaskResult>> futures = new ArrayList<Future<TaskResult>>();
        	for (Future<TaskResult> future:taskContext.values()) {
        		futures.add(future);
        	}
        	return futures;
    	}finally{
    		lock.unlock();
    	}
    }
	
    /**
     * Waits only for futures present in the snapshot, since tasks that ended without a cursor were
     * already removed. get() rethrows a task's exception wrapped in ExecutionException.
     */
    public void waitComplete() throws InterruptedException, ExecutionException {
    	List<Future<TaskResult>> futures = getFutureList();
    	for (Future<TaskResult> future:futures) {
    		future.get();
    	}
    	// When terminated, completeTask logs the counters as the running count reaches zero.
    	if (!terminate)
    	   log.debug(new StringBuilder(String.valueOf(queryId)).append("------>").append(debugCount()).toString());
    	log.debug(new StringBuilder(String.valueOf(queryId)).append("------>").append("complete all").toString());
    }
    
	/**
	 * Example: tasks ran on pointers A, B and C, and only B returned a cursor. A and C were
	 * removed on completion, so the list is [B].
	 */
	public List<SplitPointer> getSplitPointerArr() throws ExecutionException, InterruptedException {
		List<SplitPointer> pointerArr = new ArrayList<SplitPointer>();
    	List<Future<TaskResult>> futures = getFutureList();
    	for (Future<TaskResult> future:futures) {
    		TaskResult taskResult = future.get();
    		if (taskResult != null && taskResult.splitCursor != null)
    		    pointerArr.add(taskResult.splitPointer);
    	}
    	return pointerArr;
	}

	/**
	 * Same walk as getSplitPointerArr, but it collects the cursors, blocking on each remaining
	 * future.
	 */
	public List<SplitCursor> getSplitCursorArr() throws ExecutionException, InterruptedException {
		List<SplitCursor> splitCursorArr = new ArrayList<SplitCursor>();
    	List<Future<TaskResult>> futures = getFutureList();
    	for (Future<TaskResult> future:futures) {
    		TaskResult taskResult = future.get();
    		if (taskResult != null && taskResult.splitCursor != null)
    		    splitCursorArr.add(taskResult.splitCursor);
    	}
    	return splitCursorArr;
	}
	
}
