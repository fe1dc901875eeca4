/*
 * Pre-sums the counts for each AggKey on the map side and re-emits the key with one AggValue
 * holding the total and the attachment list of the last value seen. The reducer then receives
 * fewer records but the same per-key sums.
 */
package com.obnera.bdp.backend.phone.job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapreduce.Reducer;

public class AppendCombiner extends Reducer<AggKey,AggValue,AggKey,AggValue> {
    private AggValue initValue = new AggValue();
    private int aggSize;
    private AggValue outValue = new AggValue();

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);
        initValue.init(0, 1);
        aggSize = initValue.getAggArr().size();
    }

    @Override
    protected void reduce(AggKey key, Iterable<AggValue> values, Context context) throws IOException, InterruptedException {
        List<Long> aggArr = new ArrayList<Long>(initValue.getAggArr());
        for (AggValue value : values) {
            for (int i = 0; i < aggSize; i++) {
                // This runs once per index, but only the last value's list remains. readFields
                // gives each value its own list, so the kept reference stays valid.
                outValue.setAttArr(value.getAttArr());
                aggArr.set(i, aggArr.get(i) + value.getAggArr().get(i));
            }
        }
        outValue.setAggArr(aggArr);
        context.write(key, outValue);
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {

    }
}
