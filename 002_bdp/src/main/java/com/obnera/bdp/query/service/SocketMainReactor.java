package com.obnera.bdp.query.service;

import com.obnera.bdp.query.common.QueryConstant;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Socket service: listens on QueryConstant.SOCKET_PORT (loopback address) and hands every ready
 * key of its selector to the sub reactor, which accepts clients onto the same selector and reads
 * their requests.
 */
public class SocketMainReactor implements Runnable {

	private static final Logger log = Logger.getLogger(SocketMainReactor.class);

	private static SocketMainReactor instance;

	private Selector selector;

	private SChannelSubReactor subReactor = new SChannelSubReactor();

	private SocketMainReactor() throws Exception {
		selector = Selector.open();
		ServerSocketChannel server = ServerSocketChannel.open();
		server.configureBlocking(false);
		server.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT));
		server.register(selector, SelectionKey.OP_ACCEPT);
		log.info("*********Socket listen:" + server.socket().getLocalSocketAddress());
	}

	@Override
	public void run() {
		while (true) {
			try {
				selector.select();
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					keys.remove();
					if (key.isValid()) {
						subReactor.react(key);
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Binds the port, then serves it on a thread of its own; returns once it listens. Later calls
	 * do nothing.
	 */
	public static synchronized void startup() throws Exception {
		if (instance != null)
			return;
		instance = new SocketMainReactor();
		new Thread(instance, "SocketMainReactor").start();
	}
}
