/*
 * Keeps a process-wide list of live Solr server names behind a read/write lock. Writers replace
 * the list with a new set while keeping the order of servers that remain. Readers pick a random
 * server or take a snapshot copy.
 */
package com.obnera.bdp.query.solr;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class SolrServerManager {
	private static final Logger log = Logger.getLogger(SolrServerManager.class);
	/**
	 * Guarded by lock; it is read only under read and changed only under write.
	 */
	private static final List<String> serverList = new ArrayList<String>();
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);
	private static final Lock read = lock.readLock();
	private static final Lock write = lock.writeLock();
	
	public static void updateServer(Set<String> serverSet) {
		write.lock();
		try {
			ListIterator<String> iter = serverList.listIterator();
			while (iter.hasNext()) {
				// Servers also present in serverSet stay where they are and are removed from
				// serverSet. Whatever is left in the set is then appended as new. For list [a,b]
				// and set {b,c}, a is dropped and the result is [b,c]. The caller's set is emptied
				// of retained names.
				if (!serverSet.remove(iter.next())) {
					iter.remove();
				}
			}
			if (!serverSet.isEmpty()) {
				serverList.addAll(serverSet);
			}
			printServer();
		} finally {
			write.unlock();
		}
	}
	
	private static void printServer() {
		log.debug(new StringBuilder("LiveNodes:").append(serverList).toString());
	}
	
	public static String getRandomServer() {
		read.lock();
		try {
			Random random = new Random();
			// Callers need a non-empty list, since the index is taken modulo its size.
			int randomIndex = random.nextInt(10000) % serverList.size();
			return serverList.get(randomIndex);
		} finally {
			read.unlock();
		}
	}
	
	public static List<String> getServerList() {
		read.lock();
		try {
			return new ArrayList<String>(serverList);
		} finally {
			read.unlock();
		}
	}

}
