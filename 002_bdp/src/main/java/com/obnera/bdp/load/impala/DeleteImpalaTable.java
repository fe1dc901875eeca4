/*
 * Drops every Impala-enabled business table and then recursively deletes its warehouse directory,
 * reusing one connection until the database name changes. A failure on any table is logged and
 * stops the loop, so later tables are left in place, and the connection is closed in the finally
 * block.
 */
package com.obnera.bdp.load.impala;

import com.obnera.bdp.common.config.ImpalaTableConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.query.impala.ImpalaConnection;
import com.obnera.bdp.query.impala.ImpalaSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 删除Impala表
 */
public class DeleteImpalaTable {

    private static Log logger = LogFactory.getLog(DeleteImpalaTable.class);

    public static void main(String[] args) throws Exception {
        ImpalaConnection conn = null;
        try {
            FileSystem fs = FileSystem.get(new Configuration());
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

                // 获取表的hdfs路径
                Path path = ImpalaPartitionTask.getHdfs(fs, database, bizTab.tabName);

                StringBuilder sb = new StringBuilder();
                sb.append("DROP TABLE IF EXISTS ").append(bizTab.tabName);
                String deleteTabSql = sb.toString();
                logger.debug("准备删除表：" + deleteTabSql);
                // 删除表
                conn.execute(deleteTabSql);
                logger.debug("成功删除表：" + bizTab.tabName);

                // Checked first so a table with no directory on HDFS is passed over quietly.
                if (fs.exists(path)) {
                    fs.delete(path, true);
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
