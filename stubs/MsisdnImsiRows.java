// Launcher helper, not part of the product (run by stubs/msisdn_imsi.sh): prepares on the hosts of
// stubs/hosts.sh what the loader and the service start leave for the MSISDN/IMSI pipeline:
//   - the identity HBase table of a day (ClusterConstant.getHtable, family f0) with sample records
//     "MSISDN|IMSI|…" keyed as XdrRowKeyGenerator keys them, flushed so HBase writes its HFiles;
//   - pack/bdp-common.jar next to the config folder (CommonConfig.rebuildCommonJar, as
//     MsisdnImsiUpdater.startup does).
// Usage: java -cp 002_bdp/conf:<jars> stubs/MsisdnImsiRows.java <tableName> <plusDay> IMSI:MSISDN…
import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.rowkey.XdrRowKeyGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class MsisdnImsiRows {
	public static void main(String[] args) throws Exception {
		String tabCode = BizTable.getCodeByName(args[0]);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, Integer.parseInt(args[1]));
		String name = ClusterConstant.getHtable(tabCode, HTableType.IDENTITY, day.getTimeInMillis());
		int version = CtlMsg.getLatestCtlVersion(tabCode).v;

		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.zookeeper.quorum", "127.0.0.1");
		try (HBaseAdmin admin = new HBaseAdmin(conf)) {
			if (!admin.tableExists(name)) {
				HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
				desc.addFamily(new HColumnDescriptor(ClusterConstant.COMPLEX_FAMILY_BYTES));
				admin.createTable(desc);
			}
			XdrRowKeyGenerator generator = new XdrRowKeyGenerator();
			List<Put> puts = new ArrayList<>();
			for (int i = 2; i < args.length; i++) {
				String[] pair = args[i].split(":");
				Put put = new Put(generator.getRowKey(pair[0], pair[1], "120000000", tabCode, version).clone());
				// value: 0 link keys, then the record line
				put.add(ClusterConstant.COMPLEX_FAMILY_BYTES, Bytes.toBytes("0"),
						Bytes.add(new byte[] {0}, Bytes.toBytes(pair[1] + "|" + pair[0] + "||1700000000000|1700000001000|1001")));
				puts.add(put);
			}
			try (HTable table = new HTable(conf, name)) {
				table.put(puts);
			}
			admin.flush(name);
			System.out.println(name + ": " + puts.size() + " rows, flushed");
		}
		CommonConfig.rebuildCommonJar();
		System.out.println("packed " + CommonConfig.distriPackPath + CommonConfig.COMMON_JAR_NAME);
	}
}
