/*
 * Runs two passes over the Impala-enabled business tables. The first adds every partition period
 * of one target day as a (day, minute) partition. The second drops the partitions of the day that
 * lies the table's saved-days count before today and deletes their HDFS minute directories. Both
 * passes share one connection and the current database name, so the second pass reuses the first
 * pass's connection when its first table is in the same database. The getHdfs overloads build the
 * warehouse paths used for the existence checks and deletes. An exception anywhere is logged and
 * ends the run, and the connection is closed in finally.
 */
package com.obnera.bdp.load.impala;

import com.obnera.bdp.common.config.ImpalaTableConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.query.impala.ImpalaConnection;
import com.obnera.bdp.query.impala.ImpalaSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.joda.time.DateTime;

public class ImpalaPartitionTask {

    private static Log logger = LogFactory.getLog(ImpalaPartitionTask.class);

    public static void main(String[] args) throws Exception {
        logger.info("*************");
        // 可以给定日期，否则为明天
        String date = null;
        // Only the first argument is used, as a yyyyMMdd day; without one the target is tomorrow
        // in the default time zone, so that day's partitions exist before it begins.
        if (args != null && args.length > 0) {
            date = args[0];
        } else {
            DateTime dt = new DateTime();
            // 给定日期录入分区（格式为：yyyyMMdd），默认为明天
            dt = dt.plusDays(1);
            date = dt.toString("yyyyMMdd");
        }

        ImpalaConnection conn = null;
        try {

            String database = null;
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

                // 录入给定日期的分区
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                Date day = df.parse(date);
                long dayStart = day.getTime();
                df.applyPattern("HHmm");
                Date partDate = new Date();
                // For example a period of 3600000 ms gives 24 ADD statements with minute values
                // 0000, 0100, and so on up to 2300; the period must be positive for the loop to
                // end.
                for (long partitionStart = dayStart; partitionStart < dayStart + 86400000; partitionStart += impalaTabConfig.getPartitionPeriod()) {
                    partDate.setTime(partitionStart);
                    StringBuilder sb = new StringBuilder();
                    sb.append("ALTER TABLE ").append(bizTab.tabName);
                    sb.append(" ADD IF NOT EXISTS PARTITION (");
                    sb.append("day='").append(date).append("'");
                    sb.append(",minute='").append(df.format(partDate)).append("'");
                    sb.append(")");
                    String addPartSql = sb.toString();
                    // With IF NOT EXISTS, a partition that already exists is skipped, so a rerun
                    // for the same day does not end the run or skip the retention pass below.
                    conn.execute(addPartSql);
                }
                logger.info("成功创建表分区：" + bizTab.tabName + " day:" + date);
            }

            FileSystem fs = FileSystem.get(new Configuration());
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

                // 判断hdfs路径有效性
                Path path = null;
                path = getHdfs(fs, database, bizTab.tabName);
                if (!fs.exists(path)) {
                    logger.info("表不存在：" + bizTab.tabName);
                    continue;
                }

                // 删除超过保留天数的分区，并且删除HDFS文件
                DateTime dt = new DateTime();
                // Each run clears one day: with savedDays 30 it clears the day thirty days before
                // today, so a given day is cleared only by the run made on the day it reaches that
                // age.
                String dateDel = dt.minusDays(impalaTabConfig.getSavedDays()).toString("yyyyMMdd");
                path = getHdfs(fs, database, bizTab.tabName, dateDel);
                // If the day directory is already gone, that day's metastore partitions are not
                // dropped either.
                if (!fs.exists(path)) {
                    logger.info("表分区不存在：" + bizTab.tabName + " day:" + dateDel);
                    continue;
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                Date day = df.parse(dateDel);
                long dayStart = day.getTime();
                df.applyPattern("HHmm");
                Date partDate = new Date();
                // Walks the same period grid as the add pass, so while the period is unchanged
                // each partition added for a day meets one DROP for that day.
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

                    // Each minute directory is deleted recursively after its partition is dropped;
                    // this loop does not remove the day directory itself.
                    path = getHdfs(fs, database, bizTab.tabName, dateDel, df.format(partDate));
                    if (fs.exists(path)) {
                        fs.delete(path, true);
                    }
                }
                logger.info("成功删除表分区" + bizTab.tabName + " day:" + dateDel);
            }

            logger.info("定时任务结束！！！");
        } catch(Exception e) {
            logger.error("ImpalaPartitionTask 执行出错：", e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

    }

    /**
     * Builds /user/hive/warehouse/<database>.db/<table>/day=<day>/minute=<period>/ with the table
     * name lower-cased, matching the day and minute values used in the ALTER statements.
     */
    protected static Path getHdfs(FileSystem fs, String database, String table, String day, String period) throws IOException{
        StringBuilder sb = new StringBuilder();
        sb.append("/user/hive/warehouse/");
        sb.append(database).append(".db").append("/");
        sb.append(table.toLowerCase()).append("/");
        sb.append("day=").append(day).append("/");
        sb.append("minute=").append(period).append("/");
        return new Path(sb.toString());
    }

    /**
     * Has the same layout but ends at the day directory; if that directory is missing, both
     * deletion loops skip the table for that day.
     */
    protected static Path getHdfs(FileSystem fs, String database, String table, String day) throws IOException{
        StringBuilder sb = new StringBuilder();
        sb.append("/user/hive/warehouse/");
        sb.append(database).append(".db").append("/");
        sb.append(table.toLowerCase()).append("/");
        sb.append("day=").append(day).append("/");
        return new Path(sb.toString());
    }

    /**
     * Builds only the table directory, with a trailing slash; it is used to skip tables whose
     * directory does not exist.
     */
    protected static Path getHdfs(FileSystem fs, String database, String table) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("/user/hive/warehouse/");
        sb.append(database).append(".db").append("/");
        sb.append(table.toLowerCase()).append("/");
        return new Path(sb.toString());
    }
}
