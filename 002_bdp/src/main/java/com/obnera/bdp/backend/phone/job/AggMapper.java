/*
 * Map step: setup() decodes the export condition that AggJob stored in the configuration and sizes
 * the reusable output key and value. map() counts every row. Rows that match the condition and
 * carry an MSISDN are emitted with the MSISDN as the key's attachment column and a count of 1, for
 * AggCombiner and the reducer to sum.
 */
package com.obnera.bdp.backend.phone.job;

import com.obnera.bdp.common.inputformat.hfile.HFileResult;
import com.obnera.bdp.common.model.mr.MyCounter;
import com.obnera.bdp.common.model.mr.OutputCondition;
import com.obnera.bdp.common.serialization.WritableSerialization;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Mapper;

import java.util.Base64;

/**
 * 手机号码程序map
 *
 */
public class AggMapper extends Mapper<ImmutableBytesWritable, HFileResult, AggKey, AggValue> {

    private AtomicInteger errCount = new AtomicInteger();
    private AggKey outKey = new AggKey();
    private AggValue outValue = new AggValue();
    private OutputCondition exportCondition;
    private String msisdn;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();

        WritableSerialization writableSer = new WritableSerialization();
        writableSer.setConf(conf);
        WritableSerialization.WritableDeserializer deserializer = writableSer.getDeserializer(OutputCondition.class);

        deserializer.open();
        try {
            Base64.Decoder decoder = Base64.getMimeDecoder();
            // Uses the MIME decoder to match AggJob's MIME encoder; a missing "export.condition"
            // key fails here.
            byte[] bytes = decoder.decode(conf.get("export.condition"));
            exportCondition = (OutputCondition) deserializer.deserialize(bytes, null);
        } finally {
            deserializer.close();
        }

        int partFieldSize = exportCondition.getPartFieldArr().size();
        // One partition column per field in the condition, plus one attachment slot for the
        // MSISDN.
        outKey.init(partFieldSize, 1);
        outKey.setExportCondition(exportCondition);

        outValue.init(0, 1);

        System.out.println("********mapper setup");
    }

    @Override
    protected void map(ImmutableBytesWritable key, HFileResult value, Context context) throws IOException, InterruptedException {
        try {
            context.getCounter(MyCounter.TOTAL).increment(1);
            // outKey is passed in along with the row. Its partition columns are never set in this
            // method, so they hold whatever match leaves there, or the empty strings from init.
            boolean match = exportCondition.match(key, value, outKey, false);
            if (match) {
                msisdn = value.get("MSISDN");
                // A matching row without an MSISDN is dropped silently and counts toward TOTAL but
                // not HANDLE.
                if (msisdn == null) {
                    return;
                }
                outKey.getAttachmentColumnArr().set(0, msisdn);
                // Every emitted record counts as 1; summing downstream yields the number of
                // matching rows per key.
                outValue.getAggArr().set(0, 1L);

                context.write(outKey, outValue);
                context.getCounter(MyCounter.HANDLE).increment(1);
            }
        } catch (Exception e) {
            context.getCounter(MyCounter.FAILURE).increment(1);
            // Only the first nine failures in a task (counts 1 to 9) print details; later ones are
            // only counted.
            if (errCount.incrementAndGet() < 10) {
                System.out.println(value.getColumnMap());
                System.out.println(Bytes.toString(value.getComplexValue()));
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
    }


}
