package com.obnera.bdp.query.ws;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.config.TableConfigGroup;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.rowkey.SMRowkeyGenerator;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.service.DataService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * A few SMS rows of two SP tables (SP_ZXHYWG_111, SP_HWZXWG_SGIP) and one P2P table (P2P_ZXWG) put
 * into the HBase of the hbase-site.xml on the classpath, laid out as the SMS query reads them: table
 * of the table's HBase config (prefix, domain code, day), family f0, row key of SMRowkeyGenerator
 * (33 bytes, SmdataRowVersion.V1) led by the user number under the code of the domain the SMS query
 * groups the table by (level 2), value [0][record line]. The tables and control files are those of
 * the configuration directory first on the classpath.
 *
 * <pre>java ... -cp &lt;confdir&gt;:002_bdp/target/test-classes:... com.obnera.bdp.query.ws.SmsRows [yyyy-MM-dd [service]]</pre>
 * With "service" the query service (DataService) runs in this JVM afterwards.
 */
public class SmsRows {

	public static final String USER = "13900000000";

	/**
	 * table, send time (HHmmss of the day), user number (USERNUMBER or BILLINGSUBNO), the other
	 * number (SPNUMBER or CALLEDNO); the other fields of the control file are made up.
	 */
	static final String[][] ROWS = {
		{ "SP_ZXHYWG_111", "100001", USER, "1065800001" },
		{ "SP_ZXHYWG_111", "100002", USER, "1065800002" },
		{ "SP_ZXHYWG_111", "100003", USER, "1065800001" },
		{ "SP_ZXHYWG_111", "100004", "13900000001", "1065800001" },
		{ "SP_HWZXWG_SGIP", "100005", USER, "1065800003" },
		{ "P2P_ZXWG", "100006", USER, "13900000002" },
		{ "P2P_ZXWG", "100007", "13900000003", USER },
	};

	public static void main(String[] args) throws Exception {
		// HBase 0.98 reads java.version; on JDK 17 it must look like Java 8 (as Surefire and
		// stubs/javaagent set it)
		System.setProperty("java.version", "1.8.0_202");
		String day = args.length > 0 ? args[0] : new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		load(HBaseConfiguration.create(), day);
		if (args.length > 1 && "service".equals(args[1])) {
			DataService.main(new String[0]);
		}
	}

	public static void load(Configuration conf, String day) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ddHHmmss");
		HBaseAdmin admin = new HBaseAdmin(conf);
		try {
			for (String[] row : ROWS) {
				String code = BizTable.getCodeByName(row[0]);
				CtlMsg ctl = CtlMsg.getLatestCtlMsg(code);
				long time = format.parse(day + row[1]).getTime();
				String table = VersionSwitcher.getDataHtableName(time, (TableConfigGroup) TableConfig.getTableConfig(code), HTableType.IDENTITY);
				if (!admin.tableExists(table)) {
					HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(table));
					desc.addFamily(new HColumnDescriptor(ClusterConstant.COMPLEX_FAMILY_BYTES));
					admin.createTable(desc);
				}
				// SP rows are keyed by the user only, P2P rows by both numbers
				int scheme = Integer.parseInt(TaskType.SMS.getBizDomain(code).getCode());
				byte[][] keys = new SMRowkeyGenerator().getRowKey(code, ctl.version.v, time,
						new long[] { Long.parseLong(row[2]), Long.parseLong(row[3]) }, scheme, row[0].startsWith("P2P") ? "true" : "false");

				StringBuilder line = new StringBuilder();
				String sep = new String(ctl.fieldSep);
				for (String head : ctl.heads) {
					String value;
					if (head.equals("SENDTIME")) value = day.replace("-", "") + row[1];
					else if (head.equals("RECEIVETIME")) value = day.replace("-", "") + row[1].substring(0, 4) + "59";
					else if (head.equals("USERNUMBER") || head.equals("BILLINGSUBNO")) value = row[2];
					else if (head.equals("SPNUMBER") || head.equals("CALLEDNO")) value = row[3];
					else if (head.equals("ISSUCC")) value = "1";
					else if (head.equals("ERROR_CODE")) value = "0";
					else value = head.toLowerCase() + row[1];
					line.append(line.length() == 0 ? "" : sep).append(value);
				}
				HTable htable = new HTable(conf, table);
				for (byte[] key : keys) {
					Put put = new Put(key);
					put.add(ClusterConstant.COMPLEX_FAMILY_BYTES, ClusterConstant.COMPLEX_COLUMN_BYTES,
							Bytes.add(new byte[] { 0 }, Bytes.toBytes(line.toString())));
					htable.put(put);
				}
				htable.close();
				System.out.println(table + " <- " + line);
			}
		} finally {
			admin.close();
		}
	}
}
