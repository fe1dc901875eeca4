/*
 * Sums the aggregate lists of all AggValue records that share an AggKey. It writes one text line
 * per key: the key's first column list, its second column list and the sums, each followed by a
 * tab.
 */
package com.obnera.bdp.backend.phone.job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class AggReducer extends Reducer<AggKey,AggValue,Text, NullWritable> {
    private Text out = new Text();
    private AggValue initValue = new AggValue();
    private int aggSize;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);
        // init(0, 1) leaves a single 0L in the aggregate list, so aggSize is 1 and only the first
        // aggregate of each value is summed.
        initValue.init(0, 1);
        aggSize = initValue.getAggArr().size();
    }

    @Override
    protected void reduce(AggKey key, Iterable<AggValue> values, Context context) throws IOException, InterruptedException {
        // The list is copied so the zeros in initValue stay untouched for the next key; for
        // example, values [1], [1], [1] give [3].
        List<Long> aggArr = new ArrayList<Long>(initValue.getAggArr());
        for (AggValue value : values) {
            for (int i = 0; i < aggSize; i++) {
                aggArr.set(i, aggArr.get(i) + value.getAggArr().get(i));
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String dimColumn : key.getColumnArr1()) {
            sb.append(dimColumn).append("\t");
        }

        for (String attachColumn : key.getColumnArr2()) {
            sb.append(attachColumn).append("\t");
        }

        for (int i = 0; i < aggSize; i++) {
            sb.append(aggArr.get(i)).append("\t");
        }

        out.set(sb.toString());
        // TextOutputFormat writes only the key when the value is NullWritable, so each line ends
        // with the trailing tab.
        context.write(out, NullWritable.get());
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {

    }
}
