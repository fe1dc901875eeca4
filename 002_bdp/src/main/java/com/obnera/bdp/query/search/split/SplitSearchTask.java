/*
 * Base for one split query unit, run as a Callable on SplitSearchExecutor. Subclasses implement
 * call and may set taskResult. SplitTaskCoordinator reads that result on completion, and a
 * non-null cursor there stops further task submission.
 */
package com.obnera.bdp.query.search.split;

import java.util.concurrent.Callable;

/**
 * 分片索引查询任务
 */
public abstract class SplitSearchTask implements Callable<SplitSearchTask.TaskResult> {

    /**
     * 分片节点标识
     */
    protected SplitPointer splitPointer;

    /**
     * 分片处理器
     */
    protected SplitHandler splitHandler;

    /**
     * 任务结果
     */
    protected TaskResult taskResult;

    public SplitSearchTask(SplitPointer splitPointer, SplitHandler splitHandler) {
        this.splitPointer = splitPointer;
        this.splitHandler = splitHandler;
    }

    @Override
    public abstract TaskResult call() throws Exception;

    public SplitPointer getSplitPointer() {
        return splitPointer;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    /**
     * Pairs the pointer a task ran on with the cursor it produced. A null cursor makes the
     * coordinator drop the task's future.
     */
    public static class TaskResult {
        public SplitPointer splitPointer;
        public SplitCursor splitCursor;
        public TaskResult(SplitPointer splitPointer, SplitCursor splitCursor) {
            this.splitPointer = splitPointer;
            this.splitCursor = splitCursor;
        }
    }
}
