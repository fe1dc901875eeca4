package com.obnera.bdp.query.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.query.common.QueryConstant;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service as DataService.startup() starts it: the ZooKeeper watchers (an in-process ZooKeeper
 * on the quorum of commonConf.properties), the socket service and the SMSService web service.
 */
public class DataServiceTest {

	private static NIOServerCnxnFactory zkFactory;

	@BeforeClass
	public static void startService() throws Exception {
		String[] quorum = ClusterConstant.ZK_QUORUM.split(":");
		File zkDir = new File("target/zookeeper");
		zkFactory = new NIOServerCnxnFactory();
		zkFactory.configure(new InetSocketAddress(quorum[0], Integer.parseInt(quorum[1])), 10);
		zkFactory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
		DataService.startup();
	}

	@AfterClass
	public static void stopZooKeeper() {
		zkFactory.shutdown();
	}

	/**
	 * HEARTBEAT is echoed, LOGIN is answered with LOGIN_REP without error, QUERYSTOP without a body
	 * with an empty QUERYSTOP_REP, and a header whose checksum is not command XOR length gets an
	 * error reply.
	 */
	@Test
	public void socketAnswersHeartbeatLoginStopAndBadChecksum() throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), QueryConstant.SOCKET_PORT);
		try {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());

			Frames.send(out, 1, "");
			assertEquals("", readReply(in, 1));

			Frames.send(out, 100, "{\"moduleid\":\"m1\",\"queryid\":\"q1\",\"tasktype\":\"2\"}");
			Map<?, ?> reply = new ObjectMapper().readValue(readReply(in, 101), Map.class);
			assertEquals("q1", reply.get("queryid"));
			assertEquals("", reply.get("errormsg"));

			Frames.send(out, 104, "");
			assertEquals("", readReply(in, 105));

			out.write(Frames.header(100, 0, 7));
			reply = new ObjectMapper().readValue(readReply(in, 101), Map.class);
			assertNotEquals("", reply.get("errormsg"));
		} finally {
			socket.close();
		}
	}

	/**
	 * The web service is published on its own thread, so the WSDL is polled for a while.
	 */
	@Test
	public void servesSmsServiceWsdl() throws Exception {
		URL url = new URL("http://127.0.0.1:" + QueryConstant.WS_PORT + "/smsQuery?wsdl");
		String wsdl = null;
		for (int i = 0; i < 120 && wsdl == null; i++) {
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				InputStream in = conn.getInputStream();
				wsdl = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				in.close();
			} catch (java.io.IOException e) {
				Thread.sleep(500);
			}
		}
		assertTrue(wsdl, wsdl.contains("getSMSDetailsSP") && wsdl.contains("getSMSDetailsPointToPoint"));
	}

	private static String readReply(DataInputStream in, int expectedCommand) throws Exception {
		Frames.Reply reply = Frames.read(in);
		assertEquals(expectedCommand, reply.command);
		assertEquals(reply.command ^ reply.body.length, reply.checksum);
		return reply.text();
	}
}
