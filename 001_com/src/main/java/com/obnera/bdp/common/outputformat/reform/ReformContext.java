/*
 * Holds the per-partition sequence counters that name split output, with optional restore (setter)
 * and persistence (saver). When the classifier has a positive port, all contexts in the process
 * share one ZooKeeper-elected service address. The host whose address matches starts an RPC server
 * that answers from its local counters. Every other host becomes a client, and getIncrementValue
 * then fetches each number remotely, so one host hands out all numbers for that classifier.
 * Subclasses supply separators, limits, digits, expire, interval, the inspection policy and output
 * streams.
 */
package com.obnera.bdp.common.outputformat.reform;

import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.util.map.LinkedSortedMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.ipc.RPC;

public abstract class ReformContext {

	private static final Log log = LogFactory.getLog(ReformContext.class);

	protected ReformContextConfig contextConfig;
	
	public abstract byte[] getFieldSeparator();
		
	public abstract byte[] getLineSeparator();
	
	public abstract long getLimit();

	public abstract int getDigits();

	//writer检查过期的时间间隔，<=0时表示不检查
	public abstract long getExpire();
	
	//split时间间隔
	public abstract long getInterval();
		
	public abstract OutputsInspectPolicy getOutputsInspectPolicy();
	
	public abstract ReformOutputStream getOutputStream(ReformMember member) throws IOException;
	
	/**
	 * Set from the config capacity; 0 or less leaves the counter map unbounded.
	 */
	private int maxCapacity = -1;
	private ReformContextSaver contextSaver;
	/**
	 * removeEldestEntry asks for eviction only when a positive capacity is exceeded: with capacity
	 * 100, the 101st partition triggers it.
	 */
	private Map<ReformPartition, ReformIncrementer> incrementers = new LinkedSortedMap<ReformPartition, ReformIncrementer>(true) {
		private static final long serialVersionUID = -925377974570592652L;

		protected boolean removeEldestEntry(Map.Entry<ReformPartition, ReformIncrementer> eldest) {
			if(maxCapacity > 0) {
				return size() > maxCapacity;
			}
			return false;
		}
	};
	
	/**
	 * The route is fixed by the constructor: distriClient is true only after initClient.
	 */
	public long getIncrementValue(ReformPartition partition) {
		if(distriClient) {
			return getRemoteIncrementValue(partition);
		} else {
			return getLocalIncrementValue(partition);
		}
	}
	
	private NumberFormat splitNumberFormat = null;
	
	public String getFormatIncrementValue(ReformPartition partition) {
		// Built lazily on first use. With getDigits() of 0 or less, no format is built and null is
		// returned without drawing a number.
		if(splitNumberFormat == null && getDigits() > 0) {
			splitNumberFormat = NumberFormat.getInstance();
			// Minimum digits only pad: with 4 digits, 7 becomes "0007" and 12345 stays "12345";
			// grouping is off, so no separators appear.
			splitNumberFormat.setMinimumIntegerDigits(getDigits());
			splitNumberFormat.setGroupingUsed(false);	
		}
		if(splitNumberFormat == null) {
			return null;
		}
		long index = 0;
		if(distriClient) {
			index = getRemoteIncrementValue(partition);
		} else {
			index = getLocalIncrementValue(partition);
		}
		String s = null;
		synchronized(splitNumberFormat){
			//NumberFormat非线程安全
			s = splitNumberFormat.format(index);
		}
		return s;
	}

	/**
	 * Retries without limit. After a failed call it sleeps 30 s, drops the proxy and rebuilds it.
	 * If rebuilding fails, the next pass skips the call and only sleeps and rebuilds again. Only
	 * an interrupt during the sleep escapes, as a RuntimeException.
	 */
	protected synchronized long getRemoteIncrementValue(ReformPartition partition) {
		long increment;
		boolean proxySuc = true;
		do {
			try {
				if(proxySuc) {
					increment = proxy.getIncrementValue(classifier, partition).get();
					return increment;
				}
			} catch (Exception e) {
				log.warn("getIncrementValue failed " + serviceAddress + ":" + classifier.getPort(),e);
			}
			try {
				Thread.sleep(30*1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			log.debug("reconnect " + serviceAddress + ":" + classifier.getPort());
			try {
				if(proxy != null) {
					RPC.stopProxy(proxy);
					proxy = null;
				}
				createProxy();
				proxySuc = true;
			} catch (Exception e) {
				proxySuc = false;
				log.warn("createProxy failed " + serviceAddress + ":" + classifier.getPort(),e);
			}
		} while(true);
	}
	
	/**
	 * Synchronized so concurrent writers never get the same number for a partition.
	 */
	protected synchronized long getLocalIncrementValue(ReformPartition partition) {
		ReformIncrementer incrementer = incrementers.get(partition);
		if(incrementer == null) {
			// Stores a clone as the key rather than the caller's object.
			partition = partition.clone();
			incrementer = new ReformIncrementer(partition);
			ReformIncrementer eldest = incrementers.put(partition, incrementer);
			if(eldest != null) {
				log.debug("******remove partition:" + eldest.getPartition().toString());
			}
		}
		// Yields the counter value before it advances, so a new partition's first number is 0.
		int v = incrementer.getIncrement();
		if(contextSaver != null) {
			try {
				// The saver sees every handed-out value; a save failure aborts the call as a
				// RuntimeException.
				contextSaver.saveIncrementValue(this, partition, v);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		return v;
	}
	
	/**
	 * Used by setters during construction. It creates the counter if missing and only ever raises
	 * it (see ReformIncrementer.setIncrement).
	 */
	public void setIncrementValue(ReformPartition partition,long increment) {
		ReformIncrementer incrementer = incrementers.get(partition);
		if(incrementer == null) {
			partition = partition.clone();
			incrementer = new ReformIncrementer(partition);
			ReformIncrementer eldest = incrementers.put(partition, incrementer);
			if(eldest != null) {
				log.debug("******remove partition:" + eldest.getPartition().toString());
			}
		}
		// The long is narrowed to int.
		incrementer.setIncrement((int)increment);
	}
	
	public void printIncrementers(){
		for(Map.Entry<ReformPartition, ReformIncrementer> entry : incrementers.entrySet()){
			log.debug(entry.getKey() + "******" + entry.getValue());
		}		
	}
	
	/**
	 * Order matters: the setter restores counters before the saver initializes, then the RPC role
	 * is chosen. The number format is built on first use, once the subclass fields are set.
	 */
	protected ReformContext(ReformContextConfig contextConfig) {
		this.contextConfig = contextConfig;
		maxCapacity = contextConfig.getCapacity();
		classifier = contextConfig.getClassifier();
		contextSaver = contextConfig.getSaver();
		ReformContextSetter contextSetter = contextConfig.getSetter();
		if(contextSetter != null) {
			try {
				contextSetter.setIncrementValue(this);
			} catch (Exception e) {
				log.error(e.getMessage(),e);
				throw new RuntimeException(e);
			}
		}
		if(contextSaver != null) {
			try {
				contextSaver.initialize(this);
			} catch (Exception e) {
				log.error(e.getMessage(),e);
				throw new RuntimeException(e);
			}
		}
		// RPC sharing applies only with a classifier and a port above 0; otherwise counters stay
		// local.
		if(classifier != null && classifier.getPort() > 0) {
			try {
				// 防止并发实例化
				synchronized (ReformContext.class) {
					// serviceAddress and watcher are static, so only the first context to get here
					// resolves them; later contexts, even with other classifiers, reuse that
					// address.
					if (serviceAddress == null) {
						watcher = ContextServiceWatcher.getInstance(classifier);
						watcher.registe();
						serviceAddress = watcher.getAddress();
						log.debug("******serviceAddress:" + serviceAddress);
					}
				}
				log.debug("******servicePort:" + classifier.getPort() + "->" + classifier);
				// Whether this host serves or acts as a client depends on whether its address is
				// the elected one.
				if (ClusterConstant.HOST_ADDRESS.equals(serviceAddress)) {
					startupServer();
				} else {
					initClient();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
		
	private RPC.Server server = null;
	private ContextExchangeProtocol proxy = null;
	
	//serviceAddress是所有context实例中，最先注册到zookeeper上的地址
	private static ContextServiceWatcher watcher = null;
	/**
	 * Static and shared by all ReformContext instances in the process.
	 */
	private static String serviceAddress;
	private ContextClassifier classifier;
	/**
	 * Turned on only by initClient; it routes both getIncrementValue and getFormatIncrementValue
	 * to the remote server.
	 */
	private boolean distriClient = false;
	
	private synchronized void startupServer() throws Exception {
		// Returns early if the server already exists, so a second call starts no second server.
		if(server != null) {
			return;
		}
		RPC.Builder builder = new RPC.Builder(new Configuration());
		builder.setProtocol(ContextExchangeProtocol.class);
		ContextExchangeProtocolImpl service = new ContextExchangeProtocolImpl(this);
		builder.setInstance(service);
		builder.setBindAddress(serviceAddress);
		builder.setPort(classifier.getPort());
		// Fifteen handler threads serve RPC calls at once; getLocalIncrementValue's lock orders
		// them.
		builder.setNumHandlers(15);
		server = builder.build();
		server.start();
		log.debug("******RPC server " + serviceAddress + ":" + classifier.getPort());
	}
	
	private synchronized void initClient() throws Exception {
		if(proxy != null) {
			return;
		}
		distriClient = true;
		createProxy();
	}

	private void createProxy() throws Exception {
		// waitForProxy waits until the server at serviceAddress and the classifier port accepts
		// the connection.
		proxy = RPC.waitForProxy(ContextExchangeProtocol.class, ContextExchangeProtocol.versionID,
				new InetSocketAddress(serviceAddress,classifier.getPort()),
				new Configuration());
		log.debug("******RPC proxy " + serviceAddress + ":" + classifier.getPort());
	}

	public ReformContextConfig getContextConfig() {
		return contextConfig;
	}
	
	public ContextClassifier getContextClassifier() {
		return classifier;
	}

	/**
	 * Server-side entry, matching the protocol method: it always answers from this host's local
	 * counters and ignores the classifier argument.
	 */
	public LongWritable getIncrementValue(ContextClassifier classifier, ReformPartition partition) {
		long v = getLocalIncrementValue(partition);
		return new LongWritable(v);
	}
	
}
