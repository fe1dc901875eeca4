/*
 * Base for managing writers behind a task. Each instance registers in a static map under a random
 * id. A single daemon thread wakes every 5 s and calls inspect on each registered outputs whose
 * context expire is positive, once every multiplier wakes. remove() takes an instance out of that
 * map; until then it is inspected and kept reachable.
 */
package com.obnera.bdp.common.outputformat.reform;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 该类作为mapTask和实际输出类的中间桥梁，起到管理类的作用，里面基本不需要考虑任何的输出业务，输出业务功能归reformWriter实现
 */
public abstract class ReformOutputs<K extends ReformPartition,V extends ReformValue<K, T>, T> {

	private static final Log log = LogFactory	.getLog(ReformOutputs.class);
	
	/**
	 * Inspector wake period in milliseconds.
	 */
	private static final long interval = 5 * 1000;
	private static final Map<String, ReformOutputs<?, ?, ?>> outputsMap = new ConcurrentHashMap<String, ReformOutputs<?, ?, ?>>();
	/**
	 * Caps the expire used to compute the multiplier, so even long expiries are inspected at least
	 * about once a minute.
	 */
	private static final long maxInterval = 60 * 1000;
	static {	
		try {
			Thread inspector = new Thread(new Runnable() {
				@Override
				public void run() {
					// A failure in one inspect is logged and the loop goes on; only an interrupt
					// ends the thread.
					while (true) {
						try {
							for (Map.Entry<String, ReformOutputs<?, ?, ?>> entry : outputsMap.entrySet()) {
								ReformOutputs<?, ?, ?> outputs  = entry.getValue();
								if(outputs.context.getExpire() > 0) {
									outputs.times++;
									//若一个reformWriter过期时间太短，会导致inspect不断被执行
									if(outputs.times >= outputs.multiplier) {
										try {
											outputs.inspect();
										} catch(Exception e) {
											log.warn(e.getMessage(), e);
										}
										// The counter resets even when inspect threw, so the next
										// attempt waits a full multiplier.
										outputs.times = 0;
									}																	
								}
							}
						} catch (Exception e) {
							log.warn(e.getMessage(), e);
						}
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							log.warn(e.getMessage(), e);
							return;
						}
					}
				}
			});
			inspector.setDaemon(true);
			inspector.start();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Random id with the hyphens removed; it is the key in the shared map.
	 */
	protected String instanceId = UUID.randomUUID().toString().replace("-", "");

	protected ReformContext context;	
	
	protected OutputsInspectPolicy inspectPolicy;
	
	public ReformOutputs<K,V,T> commonOutputs;
	
	private final int multiplier;
	
	/**
	 * Only the inspector thread reads and updates this field.
	 */
	private int times;
	
	public ReformOutputs(ReformContext context) {
		this.context = context;
		long expire = context.getExpire();
		// Example: expire 12000 gives 12000/5000 = 2, an inspection about every 10 s. expire 3000
		// gives 0, raised to 1. expire 600000 is capped at 60000, giving 12.
		if(expire > 0) {
			if (expire > maxInterval) {
				expire = maxInterval;
			}
			int multiplier = (int)(expire / interval);
			this.multiplier = multiplier > 0 ? multiplier : 1;
		}else{
			multiplier = 0;
		}
		// Registration happens inside the constructor, so the inspector can see this instance
		// before subclass constructors finish.
		outputsMap.put(instanceId, this);
    	inspectPolicy = context.getOutputsInspectPolicy();
	}
	
	public ReformContext getContext(){
		return this.context;
	}

	public abstract void write(K key, V value) throws IOException;

	public abstract void close() throws IOException;
	
	/**
	 * Closes every writer even when one fails; the first IOException is thrown once all were tried.
	 */
	protected void closeAll(Iterable<ReformRecordWriter<K, V>> writers) throws IOException {
		IOException failure = null;
		for (ReformRecordWriter<K, V> writer : writers) {
			try {
				writer.close();
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
	
	public abstract void inspect() throws IOException;
	
	/**
	 * Only stops inspection; it does not close any writers.
	 */
	public void remove() throws IOException {
		outputsMap.remove(instanceId);
	}

}
