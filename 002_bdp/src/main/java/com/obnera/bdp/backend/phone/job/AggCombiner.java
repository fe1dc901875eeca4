/*
 * Hadoop combiner that merges map outputs sharing a key by adding their aggregate lists index by
 * index. Because Hadoop may apply it zero or more times, the output must stay summable in the same
 * way by later stages.
 */
package com.obnera.bdp.backend.phone.job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapreduce.Reducer;

/**
 * 手机号码mr程序aggcombiner
 *
 */
public class AggCombiner extends Reducer<AggKey, AggValue, AggKey, AggValue> {

    private AggValue initValue = new AggValue();
    private int aggSize;
    private AggValue outValue = new AggValue();

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);
        // The sizes set here match outValue.init(0, 1) in AggMapper, so aggSize equals the length
        // of the lists the mapper emits.
        initValue.init(0, 1);
        aggSize = initValue.getAggArr().size();
    }

    @Override
    protected void reduce(AggKey key, Iterable<AggValue> values, Context context) throws IOException, InterruptedException {

        // A fresh copy for each key, starting from the entries init left in initValue. Example: if
        // those start at 0 and three values each carry 1, the result is [3].
        List<Long> aggArr = new ArrayList<Long>(initValue.getAggArr());
        for (AggValue value : values) {
	        for (int i = 0; i < aggSize; i++) {
		        // The attachment list is taken from each value in turn, so the last value iterated
		        // determines it.
		        outValue.setAttArr(value.getAttArr());
		        aggArr.set(i, aggArr.get(i) + (Long) value.getAggArr().get(i));
	        }
        }
        outValue.setAggArr(aggArr);

        // outValue is reused across keys; this relies on write serializing it at once.
        context.write(key, outValue);

    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {

    }
}
