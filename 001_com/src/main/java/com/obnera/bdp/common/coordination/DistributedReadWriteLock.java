/*
 * Exposes a Curator InterProcessReadWriteLock on one ZooKeeper path as separate read and write
 * handles that share a single client. Many holders may share the read lock, while the write lock
 * is exclusive. A holder of the write lock may also take the read lock, but a read holder cannot
 * upgrade. Both handles stop working once destroy closes the shared client.
 */
package com.obnera.bdp.common.coordination;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * 分布式读写锁类
 */
public class DistributedReadWriteLock {
    private CuratorFramework lockClient;
    private final ReadLock readLock;
    private final WriteLock writeLock;

    public DistributedReadWriteLock(String zkQuorum, String zkPath) {
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(3 * 1000, 30);
        lockClient = CuratorFrameworkFactory.newClient(zkQuorum, retryPolicy);
        lockClient.start();
        // Both handles are created once here and returned on every call, so all users of this
        // instance share the same two mutexes.
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(lockClient, zkPath);
        readLock  = new ReadLock(readWriteLock.readLock());
        writeLock = new WriteLock(readWriteLock.writeLock());
    }

    public ReadLock readLock() {
        return readLock;
    }

    public WriteLock writeLock() {
        return writeLock;
    }

    public void destroy() {
        lockClient.close();
    }

    /**
     * Thin wrapper that adds a timeout exception. Acquire and release follow the InterProcessMutex
     * rules: release from the acquiring thread, and one release for each acquire.
     */
    public static class ReadLock {

        private final InterProcessMutex readLock;

        public ReadLock(InterProcessMutex readLock) {
            this.readLock = readLock;
        }

        /**
         * 加锁，已被占用时阻塞直至获取锁
         */
        public void lock() throws Exception {
            readLock.acquire();
        }

        /**
         * 加锁
         *
         * @param time 获取锁的超时时间
         * @param unit 时间单位
         */
        public void lock(long time, TimeUnit unit) throws Exception {
            // A false return means the wait ran out; it becomes a TimeoutException that names the
            // time waited.
            if (!readLock.acquire(time, unit)) {
                throw new TimeoutException("read lock not acquired within " + time + " " + unit);
            }
        }

        public void unlock() throws Exception {
            readLock.release();
        }
    }

    /**
     * Same wrapper as ReadLock, around the exclusive mutex; while it is held, readers wait.
     */
    public static class WriteLock {

        private final InterProcessMutex writeLock;

        public WriteLock(InterProcessMutex writeLock) {
            this.writeLock = writeLock;
        }

        /**
         * 加锁，已被占用时阻塞直至获取锁
         */
        public void lock() throws Exception {
            writeLock.acquire();
        }

        /**
         * 加锁
         *
         * @param time 获取锁的超时时间
         * @param unit 时间单位
         */
        public void lock(long time, TimeUnit unit) throws Exception {
            if (!writeLock.acquire(time, unit)) {
                throw new TimeoutException("write lock not acquired within " + time + " " + unit);
            }
        }

        public void unlock() throws Exception {
            writeLock.release();
        }
    }

}
