/*
 * Stand-in for Impala. Impala is a cluster engine that is not rebuilt here; the query service and
 * the load.impala tools reach it over hive2 JDBC (jdbc:hive2://<host>:21050/;auth=noSasl), and
 * HiveServer2 2.3.9 speaks that protocol. This starts HiveServer2 in its own JVM with an embedded
 * Derby metastore and a local-file-system warehouse under one run folder, NOSASL auth, port 21050,
 * listening on 127.0.0.1 only. Queries that need a job run in Hadoop's local runner in this JVM.
 * The databases named after the port are created if absent (on the cluster they exist already).
 *
 * Usage: ImpalaStandIn <runDir> [port [database...]]
 */
package stubs.hiveserver2;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.Service;
import org.apache.hive.service.cli.thrift.ThriftCLIService;
import org.apache.hive.service.server.HiveServer2;

public class ImpalaStandIn {

	public static void main(String[] args) throws Exception {
		File run = new File(args.length > 0 ? args[0] : "target/hs2run").getAbsoluteFile();
		String port = args.length > 1 ? args[1] : "21050";
		run.mkdirs();

		HiveConf conf = new HiveConf();
		conf.set("fs.defaultFS", "file:///");
		conf.set("mapreduce.framework.name", "local");
		conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + new File(run, "metastore_db") + ";create=true");
		conf.set("javax.jdo.option.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver");
		conf.set("hive.metastore.uris", "");
		conf.set("hive.metastore.schema.verification", "false");
		conf.set("datanucleus.schema.autoCreateAll", "true");
		conf.set("hive.metastore.warehouse.dir", new File(run, "warehouse").toURI().toString());
		conf.set("hive.exec.scratchdir", new File(run, "scratch").getPath());
		conf.set("hive.exec.local.scratchdir", new File(run, "localscratch").getPath());
		conf.set("hive.downloaded.resources.dir", new File(run, "resources").getPath());
		conf.set("hive.querylog.location", new File(run, "querylog").getPath());
		conf.set("hive.server2.logging.operation.log.location", new File(run, "operation_logs").getPath());
		conf.set("hive.server2.authentication", "NOSASL");
		conf.set("hive.server2.transport.mode", "binary");
		conf.set("hive.server2.thrift.bind.host", "127.0.0.1");
		conf.set("hive.server2.thrift.port", port);
		conf.set("hive.server2.webui.port", "0");
		conf.set("hive.server2.enable.doAs", "false");
		conf.set("hive.execution.engine", "mr");
		conf.set("hive.exec.submitviachild", "false");
		conf.set("hive.exec.submit.local.task.via.child", "false");
		conf.set("hive.auto.convert.join", "false");
		conf.set("hive.stats.autogather", "false");
		conf.set("hive.support.concurrency", "false");
		System.setProperty("derby.stream.error.file", new File(run, "derby.log").getPath());

		HiveServer2 server = new HiveServer2();
		server.init(conf);
		// With hive.server2.thrift.bind.host alone HiveServer2 2.3.9 listens on every address; its
		// thrift service opens the socket on hiveHost, so that is set to loopback after init.
		for (Service service : server.getServices()) {
			if (service instanceof ThriftCLIService) {
				Field host = ThriftCLIService.class.getDeclaredField("hiveHost");
				host.setAccessible(true);
				host.set(service, "127.0.0.1");
			}
		}
		server.start();

		if (args.length > 2) {
			// start() returns before the thrift thread listens.
			Connection conn = null;
			for (int i = 0; conn == null; i++) {
				try {
					conn = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + port + "/;auth=noSasl");
				} catch (java.sql.SQLException e) {
					if (i == 60) throw e;
					Thread.sleep(1000);
				}
			}
			for (int i = 2; i < args.length; i++) {
				conn.createStatement().execute("create database if not exists " + args[i]);
			}
			conn.close();
		}
		System.out.println("stand-in ready");
	}
}
