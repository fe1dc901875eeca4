/*
 * Runs tasks on a thread pool whose threads are daemons. When the pool is saturated, it does one
 * of two things, fixed at construction: it runs the rejected task on the submitting thread, or it
 * blocks the submitter until the work queue has room. An optional HookCallable runs around each
 * task, after the base class's own beforeExecute and before nothing else in afterExecute, so
 * callers can observe the task start and its outcome.
 */
package com.obnera.bdp.query.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonTaskExecutor extends ThreadPoolExecutor {

	private static Log log = LogFactory.getLog(CommonTaskExecutor.class);

	/**
	 * May be null. The two overrides then behave exactly as in ThreadPoolExecutor.
	 */
	private HookCallable hook;

	public CommonTaskExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, boolean saturationBlock, HookCallable hook) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new MyThreadFactory(), new MySaturationPolicy(saturationBlock));
		this.hook = hook;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		if(hook != null) {
			hook.beforeExecute(t, r);
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if(hook != null) {
			hook.afterExecute(r, t);
		}
	}

	public static class MyThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			// Daemon threads do not keep the JVM running once all non-daemon threads have ended.
			t.setDaemon(true);
			return t;
		}
	}

	public static class MySaturationPolicy implements RejectedExecutionHandler {

		private boolean block;

		public MySaturationPolicy(boolean block) {
			this.block = block;
		}

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			if(!block) {
				log.warn("任务饱和，立即执行");
				// After shutdown, the rejected task is dropped silently rather than run on the
				// caller's thread.
				if(!executor.isShutdown()) {
					r.run();
				}
			}else {
				log.warn("任务饱和，等待执行……");
				if (executor.isShutdown()) {
					throw new RejectedExecutionException("ThreadPoolExecutor has shutdown while attempting to offer a new task.");
				}
				// put waits for queue space. An interrupt rejects the task and keeps the thread's
				// interrupt status.
				BlockingQueue<Runnable> q = executor.getQueue();
				boolean isSend = false;
				// put blocks while the queue is full. For example, with a bounded queue of 10
				// already holding 10 tasks, the caller waits until a worker takes one. The task
				// then waits in the queue rather than starting a new thread.
				while(!isSend) {
					try {
						q.put(r);
						isSend = true;
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new RejectedExecutionException("Interrupted while waiting to queue a task.", e);
					}
				}
			}
		}
	}

	public static interface HookCallable {

		public void beforeExecute(Thread t, Runnable r);

		public void afterExecute(Runnable r, Throwable t);
	}
}
