/*
 * Turns each input line into one AggKey built from the first field, the second field and
 * key.getParentName(), paired with a count of 1. Lines that cannot be parsed raise the failure
 * counter instead of stopping the task.
 */
package com.obnera.bdp.backend.phone.job;

import com.obnera.bdp.common.model.mr.MyCounter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class AppendMapper extends Mapper<AggLineKey, Text, AggKey, AggValue> {
    private AtomicInteger errCount = new AtomicInteger();

    private AggKey outKey = new AggKey();
    private AggValue outValue = new AggValue();

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        // The sets in map need partition index 0 and attachment indexes 0 and 1 to exist after
        // these init calls.
        outKey.init(1, 2);
        outValue.init(0, 1);
        System.out.println("********mapper setup");
    }

    @Override
    protected void map(AggLineKey key, Text value, Context context) throws IOException, InterruptedException {
        try {
            context.getCounter(MyCounter.TOTAL).increment(1);

            // The split is on single whitespace characters, so runs of spaces or tabs create empty
            // fields and shift later columns. A line with fewer than two fields throws at ss[1].
            String[] ss = value.toString().split("\\s");

            //第一列为分区字段，第二列和父目录名为附加字段
            outKey.getPartitionColumnArr().set(0, ss[0]);
            outKey.getAttachmentColumnArr().set(0, ss[1]);
            outKey.getAttachmentColumnArr().set(1, key.getParentName());

            outValue.getAggArr().set(0, 1L);
            context.write(outKey, outValue);
            context.getCounter(MyCounter.HANDLE).increment(1);
        } catch (Exception e) {
            context.getCounter(MyCounter.FAILURE).increment(1);
            // Only the first nine failures in this task, counts 1 to 9, print the line and its
            // stack trace.
            if (errCount.incrementAndGet() < 10) {
                System.out.println(value.toString());
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {

    }
}
