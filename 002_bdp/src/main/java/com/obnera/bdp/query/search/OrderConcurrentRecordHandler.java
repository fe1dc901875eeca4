/*
 * Record handler that makes splits searched in parallel emit records strictly in the order they
 * were announced. The first announced split becomes current and later ones queue; nextRecord
 * blocks any other split's thread until its split becomes current. Completing the current split
 * promotes the next queued one and wakes waiters, while a split completed out of turn is just
 * dropped from the queue.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.reply.ReplyWorker;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitSearchTask;

import java.util.LinkedList;

public class OrderConcurrentRecordHandler extends RecordHandler {

	private volatile SplitPointer orderedSplitPointer;

	public OrderConcurrentRecordHandler(SearchConditionWrapper conditionWrapper, ReplyWorker replyWorker,
			RecordFilter recordFilter, QuerySession session) {
		super(conditionWrapper, replyWorker, recordFilter, session);
	}

	private LinkedList<SplitPointer> orderQueue = new LinkedList<SplitPointer>();

	@Override
	public void nextSplit(SplitSearchTask task, SplitPointer splitPointer) throws Exception {
		synchronized (this) {
			if (orderedSplitPointer == null) {
				orderedSplitPointer = splitPointer;
			} else {
				orderQueue.offer(splitPointer);
			}
		}
	}

	@Override
	public void completeSplit(SplitSearchTask task, SplitPointer splitPointer) throws Exception {
		synchronized (this) {
			if (!splitPointer.equals(orderedSplitPointer)) {
				orderQueue.remove(splitPointer);
				return;
			} else {
				orderedSplitPointer = orderQueue.poll();
				if (orderedSplitPointer != null) {
					notifyAll();
				}
			}
		}
	}
	
	@Override
	public RecordAllow nextRecord(DataRecord record, ResultProgress queryProgress, SplitPointer splitPointer)
			throws Exception {
		
		synchronized (this) {
			// Loops because a wakeup can be spurious or meant for another split; the one-hour wait
			// only bounds each sleep. Example: splits A then B announced; B's thread waits here
			// until A completes and poll makes B current.
			while (!splitPointer.equals(orderedSplitPointer)) {
				this.wait(60 * 60 * 1000);// 有序等待
			}
		}
		
		return super.nextRecord(record, queryProgress, splitPointer);		
	}
}
