/*
 * Command-line tool with two modes chosen by args[0]. "upload" copies the jar holding this class
 * to a fixed HDFS path, replacing any earlier copy. "setup" parses args[1] as a yyyy-MM-dd date
 * and finds, for each HBase-enabled business table, the period table name for that date. On each
 * of those tables that exists, it replaces the linked-scan region observer with one loaded from
 * that HDFS jar. Upload must run before setup, because the table descriptors only point at the jar
 * path; any other mode logs a warning, and exceptions are logged rather than thrown.
 */
package com.obnera.bdp.query.hbase.coprocessor;

import com.obnera.bdp.common.config.HbaseTableConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.BizTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Coprocessor;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.io.IOUtils;

/**
 * 建立联表索引的，全局二级索引.
 */
public class CoprocessorSetup {


  private static final Log log = LogFactory.getLog(CoprocessorSetup.class);


  /**
   * Both modes share this HDFS path: upload writes the jar here, and setup prefixes it with
   * fs.defaultFS so region servers can load the observer from it.
   */
  public static final String COPROCESSOR_JAR_PATH = "/user/brd/coprocessor/hbase-coprocessor-20170505.jar";

  public static void main(String[] args) {
    try {
      Configuration conf = new Configuration();
      if ("upload".equals(args[0])) {
        // 上传Coprocessor的Jar包到hdfs
        FileSystem fs = FileSystem.get(conf);
        // 可以获取当前运行主类所在的jar包路径或者其他class所在的jar包
        URL url = CoprocessorSetup.class.getProtectionDomain().getCodeSource().getLocation();

        // The code source URL becomes a local file; when the class was loaded from a jar, that jar
        // is what gets uploaded.
        File jarFile = new File(url.toURI());

        InputStream in = null;
        FSDataOutputStream out = null;
        try {
          in = new FileInputStream(jarFile);
          // The overwrite flag is true, so a jar from an earlier upload at the same path is
          // replaced.
          out = fs.create(
                  new Path(COPROCESSOR_JAR_PATH), true);
          // This copyBytes overload takes its buffer size from the configuration and closes both
          // streams when the copy finishes.
          IOUtils.copyBytes(in, out, conf);
          log.debug(jarFile.getPath());
        } catch (Exception e) {
          // Streams are closed here only on failure, because on success copyBytes has already
          // closed them.
          IOUtils.closeStream(in);
          IOUtils.closeStream(out);
          throw e;
        }
      } else if ("setup".equals(args[0])) {
        String date = args[1];
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        // This is midnight of the given date in the JVM's default time zone, and it decides which
        // period table each business table maps to.
        long timestamp = sf.parse(date).getTime();

        List<TableName> htables = new ArrayList<>();
        for (BizTable bizTab : BizTable.getBizTableArrayAll()) {
          TableConfig tabConfig = TableConfig.getTableConfig(bizTab.tabCode);
          // Tables with no config or with HBase disabled are skipped, so they never get the
          // observer.
          if (tabConfig != null && tabConfig.getHbaseEnable()) {
            HbaseTableConfig hbaseTabConfig = tabConfig.getIdentityHtabConfig();
            BizDomain bizDomain = hbaseTabConfig.getBizDomain();
            // The physical name comes from the table's period scheme, name prefix and domain code
            // at the parsed timestamp, so tables of other periods are left alone by this run.
            String tname = hbaseTabConfig.getTablePeriod()
                    .getHtable(hbaseTabConfig.getNamePrefix(), bizDomain.getCode(), timestamp);
            htables.add(TableName.valueOf(tname));
          }
        }

        // 设置coprocessor
        HBaseAdmin admin = null;
        try {
          admin = new HBaseAdmin(HBaseConfiguration.create());
          for (TableName tableName : htables) {
            // A period table that has not been created yet is logged and skipped instead of
            // failing the whole run.
            if (!admin.tableExists(tableName)) {
              log.info(tableName + "不存在");
              continue;
            }
            // The table stays disabled while its descriptor changes, and the finally below
            // re-enables it so a failed change does not leave it offline.
            admin.disableTable(tableName);
            try {
              HTableDescriptor htd = admin.getTableDescriptor(tableName);

              String coprocessorName = LinkedRegionScannerRegionObserver.class.getName();
              // 移除已经有的coprocessor
              htd.removeCoprocessor(coprocessorName);

              // 设置coprocessor，jar包必须上传到hdfs上
              String defaultFs = conf.get("fs.defaultFS");
              // This is the fully qualified URI of the uploaded jar, built from this client's
              // fs.defaultFS setting.
              Path coprocessorPath = new Path(defaultFs + COPROCESSOR_JAR_PATH);
              // Because any existing entry of the same class was removed just above, running setup
              // again on the same table replaces the observer rather than adding it twice.
              htd.addCoprocessor(coprocessorName, coprocessorPath,
                      Coprocessor.PRIORITY_USER, null);

              admin.modifyTable(tableName, htd);
              log.debug(coprocessorName + "\t" + htd.hasCoprocessor(coprocessorName));
            } finally {
              admin.enableTable(tableName);
            }
          }
        } finally {
          // admin stays null if the HBaseAdmin constructor threw, so there is nothing to close.
          if (admin != null) {
            admin.close();
          }
        }
      } else {
        log.warn("参数错误");
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }
}
