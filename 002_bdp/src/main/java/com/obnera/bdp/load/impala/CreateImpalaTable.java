package com.obnera.bdp.load.impala;

import com.obnera.bdp.common.config.ImpalaTableConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.impala.ImpalaConnection;
import com.obnera.bdp.query.impala.ImpalaSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 创建Impala表
 */
public class CreateImpalaTable {

    private static Log logger = LogFactory.getLog(CreateImpalaTable.class);

    public static void main(String[] args) throws Exception {
        ImpalaConnection conn = null;
        try {
            String database = null;
            // 所有业务表
            for (BizTable bizTab : BizTable.getBizTableArrayAll()) {
                TableConfig tabConfig = TableConfig.getTableConfig(bizTab.tabCode);
                // 不需要加载处理，跳过此表
                if (tabConfig == null || !tabConfig.getImpalaEnable()) continue;
                ImpalaTableConfig impalaTabConfig = tabConfig.getImpalaTabConfig();

                // 获取表字段
                CtlMsg ctlMsg = CtlMsg.getLatestCtlMsg(bizTab.tabCode);
                if (ctlMsg == null) {
                    logger.warn("未知表：" + bizTab);
                    continue;
                }

                // 判断是否重新建立连接
                if (!impalaTabConfig.getDatabaseName().equals(database)) {
                    if (conn != null) {
                        conn.close();
                    }
                    database = impalaTabConfig.getDatabaseName();
                    conn = ImpalaSource.getConnection(database);
                }

                StringBuilder sb = new StringBuilder();
                sb.append("CREATE EXTERNAL TABLE IF NOT EXISTS ").append(bizTab.tabName);
                sb.append(" (");
                for (String field : ctlMsg.heads) {
                    sb.append("`").append(field).append("`").append(" string,");
                }
                sb.delete(sb.length() - 1, sb.length());
                sb.append(")");
                sb.append(" PARTITIONED BY (day string,minute string)");
                sb.append(" ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001'");
                sb.append(" LINES TERMINATED BY '\\n'");
                sb.append(" STORED AS PARQUET");
                String createTabSql = sb.toString();
                logger.debug("准备创建表：" + createTabSql);
                // 创建表
                conn.execute(createTabSql);
                logger.debug("成功创建表：" + bizTab.tabName);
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
