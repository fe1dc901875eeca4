/*
 * Serializes every map operation through one read-write lock around an insertion- or
 * access-ordered LinkedSortedMap, whose removeEldestEntry hook enforces the size cap. Callers
 * reach the inner map only through get, put, remove, clear and size, because the field is private
 * and never returned.
 */
package com.obnera.bdp.common.util.map;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 *	线程安全的带容量上限的有序缓存Map，超出容量时移除最旧的条目
 */
public class ConcurrentCachedMap<K, V> {
    
    private final Map<K, V> linkedMap;
    private final ReentrantReadWriteLock lock;
    private final Lock read;
    private final Lock write;
    
    public ConcurrentCachedMap(boolean accessOrder, int maxCapacity) {
        linkedMap = new LinkedSortedMap<K, V>(accessOrder) {
            private static final long serialVersionUID = -925377974570592652L;
            
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // A cap of zero or less disables eviction; with maxCapacity 3, the fourth distinct
                // put gives size 4 > 3, so the eldest entry is dropped.
                if (maxCapacity > 0) {
                    return size() > maxCapacity;
                }
                return false;
            }
        };
        this.lock = new ReentrantReadWriteLock(false);
        this.read = lock.readLock();
        this.write = lock.writeLock();
    }
    
    public V get(K key) {
        // Lookups take the exclusive write lock rather than the read lock, so gets run one at a
        // time and never overlap a put.
        write.lock();
        try {
            return linkedMap.get(key);
        } finally {
            write.unlock();
        }
    }
    
    public V put(K key, V value) {
        write.lock();
        try {
            return linkedMap.put(key, value);
        } finally {
            write.unlock();
        }
    }
    
    public V remove(K key) {
        write.lock();
        try {
            return linkedMap.remove(key);
        } finally {
            write.unlock();
        }
    }
    
    public void clear() {
        write.lock();
        try {
            linkedMap.clear();
        } finally {
            write.unlock();
        }
    }
    
    public int size() {
        read.lock();
        try {
            return linkedMap.size();
        } finally {
            read.unlock();
        }
    }
    
    
}
