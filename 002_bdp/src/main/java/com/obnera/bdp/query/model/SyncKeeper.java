/*
 * Keeps reference-counted SyncLock objects by id. register creates a lock with count 1 or
 * increments the existing one and returns it. cancel decrements the lock and removes it at zero.
 * Both methods hold the map's monitor while they work.
 */
package com.obnera.bdp.query.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 同步锁管理器
 */
public class SyncKeeper {

	public class SyncLock {
		String id;
		int count;
		Object obj;

		SyncLock(String id) {
			this.id = id;
			this.count = 1;
		}

		void increment() {
			count++;
		}

		void decrement() {
			count--;
		}

		public int getCount() {
			return count;
		}

		public void setObj(Object obj) {
			this.obj = obj;
		}

		public Object getObj() {
			return obj;
		}
	}

	private final Map<String, SyncLock> syncLocks = new HashMap<String, SyncLock>();

	public SyncLock register(String id) {
		synchronized (syncLocks) {
			SyncLock l = syncLocks.get(id);
			if (l == null) {
				l = new SyncLock(id);
				syncLocks.put(id, l);
			} else
				l.increment();
			return l;
		}
	}

	public void cancel(String id) {
		synchronized (syncLocks) {
			SyncLock l = syncLocks.get(id);
			// Cancelling an id that is not registered does nothing.
			if (l != null) {
				l.decrement();
				if (l.count <= 0)
					syncLocks.remove(id);
			}
		}
	}
}
