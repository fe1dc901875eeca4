// Launcher helper, not part of the product: stands in for the loader (not part of this project) on
// the hosts of stubs/hosts.sh. Each record line of the file (fields of the table's control file,
// split by its separator, times in ms) goes into the identity table of its day under the
// XdrRowKeyGenerator key and, when the table names a cell column, into the cell table under the key
// CelldataRowVersion scans; f0:"0" = [0][line]. The tables (load.hbase.HbaseTableTask) are flushed,
// so HBase writes its HFiles. With "pack", pack/bdp-common.jar is then built next to the config
// folder (CommonConfig.rebuildCommonJar, as MsisdnImsiUpdater.startup does) for the MapReduce jobs.
// Usage: java -cp 002_bdp/conf:<jars> stubs/XdrRows.java <tableName> <file of record lines> [pack]
import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.rowkey.XdrRowKeyGenerator;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.hbase.control.CelldataRowVersion;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class XdrRows {
	public static void main(String[] args) throws Exception {
		String tab = BizTable.getCodeByName(args[0]);
		CtlMsg ctl = CtlMsg.getLatestCtlMsg(tab);
		TableConfig config = TableConfig.getTableConfig(tab);
		String cellColumn = config.getCellColumns() == null ? null : config.getCellColumns().get(0);
		Configuration conf = HBaseConfiguration.create();
		Set<String> tables = new TreeSet<>();
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			if (line.isEmpty()) continue;
			String[] fields = line.split(Pattern.quote(new String(ctl.fieldSep)), -1);
			long time = Long.parseLong(fields[ctl.heads.indexOf(config.getTimeColumns().get(0))]);
			String imsi = fields[ctl.heads.indexOf(config.getImsiColumns().get(0))];
			String msisdn = fields[ctl.heads.indexOf(config.getMsisdnColumns().get(0))];
			String hms = new SimpleDateFormat("HHmmssSSS").format(time);
			byte[] value = Bytes.add(new byte[] {0}, Bytes.toBytes(line));
			put(conf, tables, VersionSwitcher.getDataHtableName(time, tab, HTableType.IDENTITY),
					new XdrRowKeyGenerator().getRowKey(imsi, msisdn, hms, tab, ctl.version.v).clone(), value);
			if (cellColumn != null) {
				String cell = fields[ctl.heads.indexOf(cellColumn)];
				put(conf, tables, VersionSwitcher.getDataHtableName(time, tab, HTableType.CELL),
						Bytes.add(CelldataRowVersion.V2.getScanCellRange(tab, cell, hms.substring(0, 2) + "00", hms),
								new byte[] {(byte) ctl.version.v}, Bytes.toBytes(hms + "0000")), value);
			}
		}
		try (HBaseAdmin admin = new HBaseAdmin(conf)) {
			for (String table : tables) {
				admin.flush(table);
				System.out.println(table + ": flushed");
			}
		}
		if (args.length > 2 && "pack".equals(args[2])) {
			CommonConfig.rebuildCommonJar();
			System.out.println("packed " + CommonConfig.distriPackPath + CommonConfig.COMMON_JAR_NAME);
		}
	}

	private static void put(Configuration conf, Set<String> tables, String table, byte[] row, byte[] value) throws Exception {
		try (HTable htable = new HTable(conf, table)) {
			Put put = new Put(row);
			put.add(ClusterConstant.COMPLEX_FAMILY_BYTES, ClusterConstant.COMPLEX_COLUMN_BYTES, value);
			htable.put(put);
		}
		tables.add(table);
	}
}
