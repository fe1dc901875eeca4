package com.obnera.bdp.common.index.hbase;

/**
 * 索引表的行键规则，即com.obnera.bdp.config.HbaseRowKeyRule
 */
public class HbaseRowKeyRule extends com.obnera.bdp.config.HbaseRowKeyRule {
}
