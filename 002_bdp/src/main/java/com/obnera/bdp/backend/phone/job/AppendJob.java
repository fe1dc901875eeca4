/*
 * Configures and runs a MapReduce job that reads two input trees recursively and counts each
 * parsed line through AppendMapper, AppendCombiner, AggPartitioner and three AppendReducer tasks,
 * writing uncompressed tab-separated text to the output directory. run expects four arguments: the
 * earlier input path, the new input path, the output path and the directory name the reducers
 * keep. That name reaches the reducers through the configuration under NEWEST_DIRNAME. The return
 * value is 0 when the job succeeds and 1 otherwise.
 */
package com.obnera.bdp.backend.phone.job;

import com.obnera.bdp.backend.MsisdnImsiUpdater;
import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.inputformat.HadoopAssistant;
import com.obnera.bdp.common.inputformat.text.MyCombineTextInputFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;

public class AppendJob extends Configured implements Tool {
    //每块大小，单位M
    private static final int splitSize = 1024;
    public static final String NEWEST_DIRNAME = "agg.newest.dirname";

    public int run(String[] args) throws Exception {
        // Fewer than four arguments throw ArrayIndexOutOfBoundsException before any job is built.
        Path lastPath = new Path(args[0]);
        Path newPath = new Path(args[1]);
        Path appendPath = new Path(args[2]);
        String newestDirName = args[3];

        Configuration conf = new Configuration();
        //mapper
        conf.set("mapreduce.map.memory.mb", "3072");
        conf.set("mapreduce.map.java.opts", "-Djava.net.preferIPv4Stack=true -Xms512m -Xmx1536m");
        conf.set("mapreduce.map.cpu.vcores", "2");
        // Map端环形缓冲区大小
        conf.set("mapreduce.task.io.sort.mb", "450");

        //reducer
        conf.set("mapreduce.reduce.shuffle.parallelcopies", "30");
        conf.set("mapreduce.reduce.memory.mb", "4096");
        conf.set("mapreduce.reduce.java.opts", "-Djava.net.preferIPv4Stack=true -Xms1024m -Xmx3584m");
        conf.set("mapreduce.reduce.cpu.vcores", "2");

        conf.set("mapreduce.output.fileoutputformat.compress", "false");
        conf.set("mapreduce.output.textoutputformat.separator", "\t");
        // This is one hour, since 1 * 60 * 60 * 1000 = 3600000 ms without progress before a task
        // is killed.
        conf.set("mapreduce.task.timeout", String.valueOf(1 * 60 * 60 * 1000));
        //map完成85%之后就启动reducer
        conf.set("mapreduce.job.reduce.slowstart.completedmaps", "0.85");

        //控制输入分片大小
        long PER_NODE_MIN_SIZE = splitSize * 1024 * 1024L;
        // splitSize * 1024 * 1024L is 1024 * 1024 * 1024 = 1073741824 bytes, and the L makes the
        // last multiplication long. Using this value as the per-node minimum, the per-rack minimum
        // and the maximum pins combined splits at about 1 GiB.
        conf.setLong("mapreduce.input.fileinputformat.split.minsize.per.node", PER_NODE_MIN_SIZE);
        conf.setLong("mapreduce.input.fileinputformat.split.minsize.per.rack", PER_NODE_MIN_SIZE);
        conf.setLong("mapreduce.input.fileinputformat.split.maxsize", PER_NODE_MIN_SIZE);
        conf.set("mapreduce.job.max.split.locations", "100");
        conf.set("mapred.job.queue.name", MsisdnImsiUpdater.JOB_QUEUE_NAME);

        // Reducers read this back in setup to decide which records to keep.
        conf.set(NEWEST_DIRNAME, newestDirName);

        // Names AggLineKey, which is the input key type AppendMapper declares.
        conf.set("line.key.class", AggLineKey.class.getName());

        Job job = Job.getInstance(conf, AppendJob.class.getSimpleName());

        job.setJarByClass(AppendJob.class);
        job.setMapperClass(AppendMapper.class);
        job.setReducerClass(AppendReducer.class);
        //设置map结果字段
        job.setMapOutputKeyClass(AggKey.class);
        job.setMapOutputValueClass(AggValue.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(NullWritable.class);

        job.setInputFormatClass(MyCombineTextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        // With speculation off and at most two map attempts, no task runs two copies at the same
        // time.
        job.setMapSpeculativeExecution(false);
        job.setReduceSpeculativeExecution(false);
        job.setMaxMapAttempts(2);


        //自定义jar包路径
        HadoopAssistant.addDependencyJars(job.getConfiguration(), new Class[]{},
                new String[]{CommonConfig.distriPackPath + "bdp-common.jar"});

        job.setCombinerClass(AppendCombiner.class);
        job.setPartitionerClass(AggPartitioner.class);
        // AggPartitioner spreads keys over these three reducers, and each reducer writes its own
        // part file.
        job.setNumReduceTasks(3);

        FileSystem fs = FileSystem.get(conf);
        FileInputFormat.addInputPath(job, lastPath);
        FileInputFormat.addInputPath(job, newPath);
        FileInputFormat.setInputDirRecursive(job, true);
        FileOutputFormat.setOutputPath(job, appendPath);
        // The output directory is removed first because FileOutputFormat refuses to submit a job
        // whose output directory already exists.
        if (fs.exists(appendPath)) fs.delete(appendPath, true);
        boolean completion = job.waitForCompletion(true);
        return completion ? 0 : 1;
    }



}
