/*
 * Runs HBase table upkeep for one table group or for all groups: it creates the domain tables and
 * the index table for a target day, then deletes tables whose saved period has run out. main turns
 * the arguments, or tomorrow's date, into a timestamp and walks every BizTable config to collect
 * names, creating missing tables through createTable. It then walks the configs again to build one
 * expired name per config to drop. One HBaseAdmin is opened at the start and closed in the finally
 * block.
 */
package com.obnera.bdp.load.hbase;

import com.obnera.bdp.common.config.HbaseTableConfig;
import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.query.hbase.control.RegionSplitCalculator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.regionserver.KeyPrefixRegionSplitPolicy;
import org.apache.hadoop.hbase.util.Bytes;
import org.joda.time.DateTime;

/**
 * 创建指定日期（默认次日）的Hbase表，并删除超过保存天数的表
 */
public class HbaseTableTask {
    private static Log logger = LogFactory.getLog(HbaseTableTask.class);

    /**
     * 索引表的region分区数量
     */
    private static final int indexRegions = ClusterConstant.INDEX_HTABLE_REGIONS;

    public static void main(String[] args) throws Exception {
        logger.info("*************");

        String tabGroup = null;
        String date = null;
        long timestamp = 0;
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        // With arguments, args[0] is the table group and args[1] the date as yyyy-MM-dd. Without
        // them the group stays null, which matches every group below.
        if (args != null && args.length > 0) {
            tabGroup = args[0];
            date = args[1];
            timestamp = sf.parse(date).getTime();
        } else {
            // The default is tomorrow: Joda formats the local date one day ahead and
            // SimpleDateFormat parses it back. This drops the time of day, so the timestamp is
            // that day's local midnight.
            DateTime dt = new DateTime();
            dt = dt.plusDays(1);
            date = dt.toString("yyyy-MM-dd");
            timestamp = sf.parse(date).getTime();
        }

        HBaseAdmin admin = null;
        try {
            Configuration conf = HBaseConfiguration.create();
            admin = new HBaseAdmin(conf);

            //创建指定日期的表
            Map<TableName, BizDomain> tableNames = new LinkedHashMap<>();
            // Each BizTable can give up to two tables, its identity and its cell table. Both are
            // named by the config's period from prefix, domain code and target timestamp.
            for (BizTable bizTab : BizTable.getBizTableArrayAll()) {
                TableConfig tabConfig = TableConfig.getTableConfig(bizTab.tabCode);
                if (tabConfig != null) {
                    if (tabConfig.getHbaseEnable() == false) {
                        continue;
                    }
                    if (tabGroup != null && !tabConfig.getTabGroup().equals(tabGroup)) {
                        continue;
                    }
                    HbaseTableConfig hbaseTabConfig = tabConfig.getIdentityHtabConfig();
                    if (hbaseTabConfig != null) {
                        BizDomain bizDomain = hbaseTabConfig.getBizDomain();
                        // lastMode does double duty: a value above zero enables creation and is
                        // also passed to createTable as the region count. For example, a domain
                        // with lastMode 8 reaches createTable with regions = 8.
                        if (bizDomain.getLastMode() > 0) {
                            String tname = hbaseTabConfig.getTablePeriod().getHtable(hbaseTabConfig.getNamePrefix(), bizDomain.getCode(), timestamp);
                            TableName tableName = TableName.valueOf(tname);
                            // Keyed by name in insertion order. If two configs give the same name,
                            // the later put replaces the domain and so decides the region count.
                            tableNames.put(tableName, bizDomain);
                        }
                    }
                    hbaseTabConfig = tabConfig.getCellHtabConfig();
                    if (hbaseTabConfig != null) {
                        BizDomain bizDomain = hbaseTabConfig.getBizDomain();
                        // Skipping here moves to the next BizTable; nothing follows the cell table
                        // in the loop body, so no other step is bypassed.
                        if (bizDomain.getLastMode() <= 0) {
                            continue;
                        }
                        String tname = hbaseTabConfig.getTablePeriod().getHtable(hbaseTabConfig.getNamePrefix(), bizDomain.getCode(), timestamp);
                        TableName tableName = TableName.valueOf(tname);
                        tableNames.put(tableName, bizDomain);
                    }
                }
            }

            for (Map.Entry<TableName, BizDomain> entry : tableNames.entrySet()) {
                TableName tableName = entry.getKey();
                BizDomain bizDomain = entry.getValue();
                // Existing tables are left as they are, so rerunning for the same day creates
                // nothing twice and never changes an existing table's layout.
                if (!admin.tableExists(tableName)) {
                    createTable(admin, tableName, bizDomain.getLastMode(), true, "f0");

                    logger.info("成功：创建表" + tableName.getNameAsString());
                } else {
                    logger.info("表已存在" + tableName.getNameAsString());
                }
            }


            //如果索引表需要开启多区，这里创建索引表
            if (indexRegions > 0) {
                // The index table is created only when INDEX_HTABLE_REGIONS is positive. Its name
                // has no domain code, only the base name and the target day.
                String tname = ClusterConstant.INDEX_HTABLE_PERIOD.getHtable(ClusterConstant.INDEX_HTABLE_NAME_BASE, null, timestamp);
                TableName tableName = TableName.valueOf(tname);
                if (!admin.tableExists(tableName)) {
                    createTable(admin, tableName, indexRegions, true, "f0");

                    logger.info("成功：创建表" + tableName.getNameAsString());
                } else {
                    logger.info("表已存在" + tableName.getNameAsString());
                }
            }

            //下面是删除超过保存天数的表
            DateTime dt = new DateTime();

            Set<TableName> tableNameSet = new LinkedHashSet<>();
            for (BizTable bizTab : BizTable.getBizTableArrayAll()) {
                TableConfig tabConfig = TableConfig.getTableConfig(bizTab.tabCode);
                if (tabConfig != null) {
                    if (tabConfig.getHbaseEnable() == false) {
                        continue;
                    }
                    if (tabGroup != null && !tabConfig.getTabGroup().equals(tabGroup)) {
                        continue;
                    }
                    HbaseTableConfig hbaseTabConfig = tabConfig.getIdentityHtabConfig();
                    if (hbaseTabConfig != null) {
                        // Saved days of 10 or fewer are treated as a configuration error: the
                        // group is logged and nothing is deleted for that table.
                        if (hbaseTabConfig.getSavedDays() <= 10) {
                            logger.info("保存时间有误" + tabConfig.getTabGroup());
                        } else {
                            BizDomain bizDomain = hbaseTabConfig.getBizDomain();
                            // The cutoff is the current moment minus savedDays, with the time of
                            // day kept. With savedDays 30, a run picks the table whose period
                            // covers the moment 30 days ago. Only that one name is deleted per
                            // config, so older tables are not touched by this run.
                            long timestampDel = dt.minusDays(hbaseTabConfig.getSavedDays()).getMillis();
                            String tname = hbaseTabConfig.getTablePeriod().getHtable(hbaseTabConfig.getNamePrefix(), bizDomain.getCode(), timestampDel);
                            TableName tableName = TableName.valueOf(tname);
                            tableNameSet.add(tableName);
                        }
                    }
                    hbaseTabConfig = tabConfig.getCellHtabConfig();
                    if (hbaseTabConfig != null) {
                        if (hbaseTabConfig.getSavedDays() <= 10) {
                            logger.info("保存时间有误" + tabConfig.getTabGroup());
                            continue;
                        }
                        BizDomain bizDomain = hbaseTabConfig.getBizDomain();
                        long timestampDel = dt.minusDays(hbaseTabConfig.getSavedDays()).getMillis();
                        String tname = hbaseTabConfig.getTablePeriod().getHtable(hbaseTabConfig.getNamePrefix(), bizDomain.getCode(), timestampDel);
                        TableName tableName = TableName.valueOf(tname);
                        tableNameSet.add(tableName);
                    }
                }
            }

            for (TableName tableName : tableNameSet) {
                logger.info("准备删除表：" + tableName.getNameAsString());

                // The exists check skips names of periods that were never created; the disable
                // must precede the delete.
                if (admin.tableExists(tableName)) {
                    admin.disableTable(tableName);
                    admin.deleteTable(tableName);

                    logger.info("成功：删除表" + tableName.getNameAsString());
                }
            }
            //删除索引表
            if (ClusterConstant.INDEX_HTABLE_COUNT <= 10) {
                logger.info("索引表保存时间有误" + ClusterConstant.INDEX_HTABLE_COUNT);
                // An INDEX_HTABLE_COUNT of 10 or less ends main here, after the domain tables are
                // already handled. The finally block still closes admin.
                return;
            }
            // The index cutoff comes from the index period's minus applied to now with
            // INDEX_HTABLE_COUNT, not from dt.minusDays as for domain tables. It is attempted even
            // when indexRegions is 0 and no index table was created.
            long timestampDel = ClusterConstant.INDEX_HTABLE_PERIOD.minus(System.currentTimeMillis(), ClusterConstant.INDEX_HTABLE_COUNT);
            String tname = ClusterConstant.INDEX_HTABLE_PERIOD.getHtable(ClusterConstant.INDEX_HTABLE_NAME_BASE, null, timestampDel);
            TableName tableName = TableName.valueOf(tname);
            logger.info("准备删除表：" + tableName.getNameAsString());

            if (admin.tableExists(tableName)) {
                admin.disableTable(tableName);
                admin.deleteTable(tableName);

                logger.info("成功：删除表" + tableName.getNameAsString());
            }

            logger.info("定时任务结束！！！");
        } catch (Exception e) {
            // Errors are logged, not rethrown, so main returns normally unless close in the
            // finally block throws.
            logger.error("HbaseTableTask 执行出错：", e);
        } finally {
            if (admin != null) {
                admin.close();
            }
        }
    }

    /**
     * Builds a pre-split table whose split keys come from RegionSplitCalculator, given 1000 and
     * regions; byShort chooses the short or string variant. byShort also sets the key prefix
     * length that the split policy keeps together: 2 when true, 3 when false.
     */
    public static void createTable(HBaseAdmin admin, TableName tableName, int regions, boolean byShort, String... familys) throws IOException {
        HTableDescriptor tableDesc = new HTableDescriptor(tableName);
        // SKIP_WAL speeds up writes but loses edits not yet flushed if a region server fails.
        tableDesc.setDurability(Durability.SKIP_WAL);
        // KeyPrefixRegionSplitPolicy splits only at the prefix_length-byte prefix of the split
        // point, so rows sharing that prefix stay in one region.
        tableDesc.setValue(HTableDescriptor.SPLIT_POLICY, KeyPrefixRegionSplitPolicy.class.getName());
        tableDesc.setValue("KeyPrefixRegionSplitPolicy.prefix_length", byShort ? "2" : "3");

        for (String family : familys) {
            HColumnDescriptor columnDesc = new HColumnDescriptor(Bytes.toBytes(family));
            // Snappy compression, one version, 128 KB blocks and no Bloom filter apply to every
            // family passed in.
            columnDesc.setCompressionType(Compression.Algorithm.SNAPPY);
            columnDesc.setMaxVersions(1);
            columnDesc.setBlocksize(128 * 1024);
            columnDesc.setBloomFilterType(BloomType.NONE);
            tableDesc.addFamily(columnDesc);
        }

        admin.createTable(tableDesc, byShort ? RegionSplitCalculator.getSplitRegionByShort(1000, regions) : RegionSplitCalculator.getSplitRegionByString(1000, regions));
    }
}
