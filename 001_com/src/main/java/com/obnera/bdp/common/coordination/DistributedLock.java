/*
 * Wraps a ZooKeeper-backed Curator InterProcessMutex with its own client, so each instance opens
 * one connection, which destroy must close.
 */
package com.obnera.bdp.common.coordination;

import java.util.concurrent.TimeUnit;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * 分布式锁
 *	1 使用zk的有序临时节点，防止了“羊群效应”；
 *	2 锁是公平的，先请求先拿到锁；
 *	3 锁是可重入的
 */
public class DistributedLock {

    private final InterProcessMutex lock;
    private CuratorFramework lockClient;

    public DistributedLock(String zkQuorum,String zkPath) {
        // Failed ZooKeeper operations are retried up to 30 times, with sleeps starting near 3
        // seconds and growing exponentially.
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(3*1000, 30);
        lockClient = CuratorFrameworkFactory.newClient(zkQuorum,retryPolicy);
        lockClient.start();
        lock = new InterProcessMutex(lockClient,zkPath);
    }

    /**
     * 加锁，已被占用时阻塞直至获取锁
     */
    public void lock() throws Exception{
        lock.acquire();
    }

    /**
     * 加锁
     * @param time 获取锁的超时时间
     * @param unit 时间单位
     */
    public void lock(long time, TimeUnit unit) throws Exception{
        // A false return from the timed acquire becomes a TimeoutException, so callers don't check
        // a boolean.
        if (!lock.acquire(time, unit)) throw new java.util.concurrent.TimeoutException("lock timeout " + time + " " + unit);
    }

    public void unlock() throws Exception{
        // Must run on the thread that acquired the lock; a reentrant holder needs one release for
        // each acquire.
        lock.release();
    }

    public void destroy(){
        lockClient.close();
    }
}
