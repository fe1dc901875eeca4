/*
 * Sends each key to a reducer by hashing its first partition column, so equal values meet; the key
 * needs at least one partition column.
 */
package com.obnera.bdp.backend.phone.job;

import org.apache.hadoop.mapreduce.Partitioner;

/**
 * 手机号码分区partition
 *
 */
public class AggPartitioner extends Partitioner<AggKey, AggValue> {
    @Override
    public int getPartition(AggKey key, AggValue value, int partitionNum) {
        int hash = key.getPartitionColumnArr().get(0).hashCode();
        // Masking the sign bit keeps negative hashes valid: -7 becomes 2147483641, which is 1 mod
        // 3.
        return (hash & Integer.MAX_VALUE) % partitionNum;
    }
}
