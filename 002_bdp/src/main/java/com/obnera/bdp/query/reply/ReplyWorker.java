/*
 * Pairs a producer that hands in replies with a background task that feeds them to an
 * IReplyTransfer. getWorker submits the task to the reply pool at once. executeReply puts replies
 * on a bounded queue and blocks while it is full. waitComplete closes the queue and waits for the
 * task. The task runs setup, then exchange for each reply, then cleanup, and keeps failures in an
 * ExceptionCount that the producer side rethrows.
 */
package com.obnera.bdp.query.reply;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.ExceptionCount;
import com.obnera.bdp.query.search.split.SplitSearchExecutor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ReplyWorker {

	private static final Logger log = Logger.getLogger(ReplyWorker.class);

	private static final long takeTimeout = 1000L;
		
	private Command callCommand;
	
	private ReplyTask replyTask;
		
	private Future<?> future;
	
	private ReplyWorker(Command callCommand,ReplyTask replyTask,Future<?> future){
		this.callCommand = callCommand;
		this.replyTask = replyTask;
		this.future = future;
	}
	
	public static ReplyWorker getWorker(Call call,IReplyTransfer replyTransfer){
		ReplyTask replyTask = new ReplyTask(call,replyTransfer);
		Future<?> future = ReplyExecutor.submit(replyTask);
		ReplyWorker worker = new ReplyWorker(call.getCommand(),replyTask,future);
		return worker;
	}
	
	public void executeReply(Reply reply)throws Exception{
		replyTask.execute(reply);
	}
	
	/**
	 * Closing first is needed: without the end signal the task keeps polling and future.get would
	 * not return. run catches its own exceptions, so the stored one is rethrown here, because
	 * future.get does not report them.
	 */
	public void waitComplete() throws Exception{
		close();
		future.get();
		if (replyTask.exceptionCount.getException() != null) {
			throw replyTask.exceptionCount.getException();
		}
	}
	
	public void close()throws Exception{
		replyTask.close();
	}
	
	public Command getCallCommand(){
		return callCommand;
	}
			
	static class ReplyTask implements Runnable {

		private BlockingQueue<Reply> replyQueue = new ArrayBlockingQueue<Reply>(QueryConstant.replyCacheSize);

		private ExceptionCount exceptionCount = new ExceptionCount();
		
		private volatile boolean terminate;

		private Call call;
		
		private IReplyTransfer replyTransfer;

		ReplyTask(Call call,IReplyTransfer replyTransfer) {
			this.call = call;
			this.replyTransfer = replyTransfer;
		}

		/**
		 * Fails fast with the stored exception so the producer stops feeding a transfer that
		 * already failed.
		 */
		void execute(Reply reply) throws Exception {
			if (exceptionCount.getException() != null) {
				throw exceptionCount.getException();
			}
			replyQueue.put(reply);
		}

		/**
		 * The completed marker ends the loop at once. If the queue stays full for one second the
		 * offer gives up, and the task then stops after a poll times out with the flag set.
		 */
		void close() throws Exception {
			terminate = true;
			replyQueue.offer(new Reply(true), takeTimeout, TimeUnit.MILLISECONDS);
		}

		@Override
		public void run() {
			Reply reply = null;
			try {
				try {
					replyTransfer.setup(call);
				} catch (Exception e) {
					exceptionCount.setException(e);
					log.error(e.getMessage(), e);
				}
				while (true) {
					reply = replyQueue.poll(takeTimeout,TimeUnit.MILLISECONDS);
					if (reply == null) {
						if (terminate) {
							break;
						}
						continue;
					}
					if (reply.isCompleted()) {
						break;
					}
					try {
						// Replies are still drained but dropped once the session is closed or a
						// failure is stored, so a producer blocked in put can go on.
						if (QuerySession.isClosed(call.getSession())) continue;
						if (exceptionCount.getException()!=null) continue;
						replyTransfer.exchange(call,reply);
					} catch (Exception e) {
						exceptionCount.setException(e);
						log.error(e.getMessage(), e);
					}
				}
				replyTransfer.cleanup(call);
			} catch (Exception e) {
				exceptionCount.setException(e);
				log.error(e.getMessage(), e);
			} finally {
				log.info("close responser");
				SplitSearchExecutor.printStatus();
			}
		}

	}
	
}
