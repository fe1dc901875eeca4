/*
 * Drops Impala partitions and their HDFS directories for each yyyyMMdd date given as an argument,
 * across every business table whose config exists and has Impala enabled. For each date the tables
 * are walked in order. The table directory and then the day directory are checked, and only then
 * is one DROP PARTITION issued per partition period of that day, each followed by a recursive
 * delete of its minute directory. One connection is shared and replaced only when the database
 * name changes. With no arguments nothing is dropped.
 */
package com.obnera.bdp.load.impala;

import com.obnera.bdp.common.config.ImpalaTableConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.query.impala.ImpalaConnection;
import com.obnera.bdp.query.impala.ImpalaSource;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 删除Impala分区
 */
public class DeleteImpalaPartition {

    private static Log logger = LogFactory.getLog(DeleteImpalaPartition.class);

    public static void main(String[] args) throws Exception {
        ImpalaConnection conn = null;
        try {
            FileSystem fs = FileSystem.get(new Configuration());
            String database = null;
            // 给定日期删除分区（格式为：yyyyMMdd）
            for(String dateDel : args) {
                // 所有业务表
                for (BizTable bizTab : BizTable.getBizTableArrayAll()) {
                    TableConfig tabConfig = TableConfig.getTableConfig(bizTab.tabCode);
                    // 不需要加载处理，跳过此表
                    if (tabConfig == null || !tabConfig.getImpalaEnable()) continue;
                    ImpalaTableConfig impalaTabConfig = tabConfig.getImpalaTabConfig();

                    // 判断是否重新建立连接
                    if (!impalaTabConfig.getDatabaseName().equals(database)) {
                        if (conn != null) {
                            conn.close();
                        }
                        database = impalaTabConfig.getDatabaseName();
                        conn = ImpalaSource.getConnection(database);
                    }

                    Path path = ImpalaPartitionTask.getHdfs(fs, database, bizTab.tabName);
                    if (!fs.exists(path)) {
                        logger.info("表不存在：" + bizTab.tabName);
                        continue;
                    }

                    // 删除给定日期的分区，并且删除HDFS文件
                    path = ImpalaPartitionTask.getHdfs(fs, database, bizTab.tabName, dateDel);
                    // When the day directory is missing the table is skipped, so its metastore
                    // partitions for that day are left in place too.
                    if (!fs.exists(path)) {
                        logger.info("表分区不存在：" + bizTab.tabName + " day:" + dateDel);
                        continue;
                    }
                    // The same formatter first parses the date to midnight in the JVM default time
                    // zone and is then switched to HHmm for the minute labels, so the parse must
                    // come before applyPattern; an unparsable argument throws, and the catch below
                    // ends the whole run.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                    Date day = df.parse(dateDel);
                    long dayStart = day.getTime();
                    df.applyPattern("HHmm");
                    Date partDate = new Date();
                    // Steps through the day in milliseconds by the configured period, which must
                    // be positive for the loop to end; for example a period of 900000 gives 96
                    // partitions labelled 0000, 0015, and so on up to 2345.
                    for (long partitionStart = dayStart; partitionStart < dayStart + 86400000; partitionStart += impalaTabConfig.getPartitionPeriod()) {
                        partDate.setTime(partitionStart);
                        StringBuilder sb = new StringBuilder();
                        sb.append("ALTER TABLE ").append(bizTab.tabName);
                        sb.append(" DROP PARTITION (");
                        sb.append("day='").append(dateDel).append("'");
                        sb.append(",minute='").append(df.format(partDate)).append("'");
                        sb.append(")");
                        String dropPartSql = sb.toString();
                        conn.execute(dropPartSql);

                        path = ImpalaPartitionTask.getHdfs(fs, database, bizTab.tabName, dateDel, df.format(partDate));
                        if (fs.exists(path)) {
                            fs.delete(path, true);
                        }
                    }
                    logger.info("成功删除表分区" + bizTab.tabName + " day:" + dateDel);
                }
            }
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }
}
