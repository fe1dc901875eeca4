/*
 * Sums the counts for each AggKey and writes a tab-separated line only for keys whose total is
 * below 2. The key's second attachment column must also equal the directory name that AppendJob
 * stored under NEWEST_DIRNAME. All other keys produce no output.
 */
package com.obnera.bdp.backend.phone.job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class AppendReducer extends Reducer<AggKey,AggValue,Text,NullWritable> {
    private Text out = new Text();
    private AggValue initValue = new AggValue();
    private int aggSize;
    private String newestDirName;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);
        initValue.init(0, 1);
        aggSize = initValue.getAggArr().size();

        Configuration conf = context.getConfiguration();
        // conf.get returns null when the entry is absent. equals(null) is then false for every
        // key, so nothing is written.
        newestDirName = conf.get(AppendJob.NEWEST_DIRNAME);
    }

    @Override
    protected void reduce(AggKey key, Iterable<AggValue> values, Context context) throws IOException, InterruptedException {
        List<Long> aggArr = new ArrayList<Long>(initValue.getAggArr());
        for (AggValue value : values) {
            for (int i = 0; i < aggSize; i++) {
                aggArr.set(i, aggArr.get(i) + value.getAggArr().get(i));
            }
        }

        //剔除重复出现的点
        if (aggArr.get(0) >= 2) {
            // For example, counts [1] and [1] sum to 2, so the key is dropped, while a single [1]
            // goes on to the directory check.
            return;
        }

        //只保留最新目录中的点
        if (!key.getAttachmentColumnArr().get(1).equals(newestDirName)) {
            return;
        }

        // This uses the same layout as the line AggReducer writes, ending with a tab.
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
        context.write(out, NullWritable.get());
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {

    }
}
