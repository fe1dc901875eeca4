/*
 * Builds and runs a MapReduce job over the HFiles of HBase tables, emitting one aggregated text
 * line per key. createJob() gathers the TAB codes from the export condition and resolves each to
 * an IDENTITY table name for the first time of the scope. It then tunes resources and split sizes
 * in the configuration, and stores the table descriptors and the export condition as MIME Base64
 * strings for AggMapper to decode. Every non-hidden region's f0 family directory becomes an input
 * path. Data flows AggMapper → AggCombiner → AggPartitioner → AggReducer, across three reducers.
 * run() waits for completion and logs the counters.
 */
package com.obnera.bdp.backend.phone.job;

import com.obnera.bdp.backend.MsisdnImsiUpdater;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.HTableType;
import com.obnera.bdp.common.control.TableDescriptor;
import com.obnera.bdp.common.control.TableDescriptorContext;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.common.inputformat.HadoopAssistant;
import com.obnera.bdp.common.inputformat.hfile.CombineAsyncHFileInputFormat;
import com.obnera.bdp.common.inputformat.hfile.HFilePathFilter;
import com.obnera.bdp.common.model.mr.MyBaseJob;
import com.obnera.bdp.common.model.mr.MyCounter;
import com.obnera.bdp.common.model.mr.OutputCondition;
import com.obnera.bdp.common.model.mr.OutputConditionUnit;
import com.obnera.bdp.common.model.mr.SysField;
import com.obnera.bdp.common.model.mr.SysFieldEnum;
import com.obnera.bdp.common.model.mr.ValueCondition;
import com.obnera.bdp.common.serialization.WritableSerialization;
import com.google.common.collect.Lists;
import com.google.protobuf.Message;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.PUT;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CompatibilityFactory;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.log4j.Logger;
import org.apache.zookeeper.ZooKeeper;
import org.cloudera.htrace.Trace;
import org.jboss.netty.channel.ChannelFactory;

import java.util.Base64;

/**
 * 手机号码任务作业job方法
 *
 */
public class AggJob extends MyBaseJob {
    private static final Logger log = Logger.getLogger(AggJob.class);

    /**
     * Used when the constructor receives a value of 0 or less.
     */
    private int splitSize = 128 * 1000;
    private OutputCondition exportCondition;

    public AggJob(TimeScope timeScope, Path outPath,
	              OutputCondition exportCondition, int splitSize) {
        super(timeScope, outPath);
        this.exportCondition = exportCondition;
        // Scales a positive argument by 1024; for example, 50 becomes 51200. A non-positive
        // argument keeps the default.
        if (splitSize > 0) {
            this.splitSize = splitSize * 1024;
        }
    }

    /**
     * Blocks until the job ends. A failed job, or any exception, surfaces as a RuntimeException,
     * so the method only returns 0 on success.
     */
    public int run(String[] args) {
        try {
            job = createJob();
            boolean flag = job.waitForCompletion(true);
            if (!flag) throw new RuntimeException("job is failed!");
            Counters counters = job.getCounters();
            // These counters are incremented by the job's tasks; AggMapper increments TOTAL,
            // HANDLE and FAILURE.
            long TotalCount = counters.findCounter(MyCounter.TOTAL).getValue();
            long HandleCount = counters.findCounter(MyCounter.HANDLE).getValue();
            long FailureCount = counters.findCounter(MyCounter.FAILURE).getValue();
            long ResultCount = counters.findCounter(MyCounter.RESULT).getValue();
            long IgnoreCount = counters.findCounter(MyCounter.IGNORE).getValue();
            long DuplicateCount = counters.findCounter(MyCounter.DUPLICATE).getValue();
            log.info(" TotalCount:" + TotalCount + " HandleCount:" + HandleCount + " FailureCount:" + FailureCount + " ResultCount:" + ResultCount + " IgnoreCount:" + IgnoreCount + " DuplicateCount:" + DuplicateCount);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return 0;
    }

    public Job createJob() throws Exception {
        ValueCondition tabCondition = null;
        SysField tabField = new SysField(SysFieldEnum.TAB, -1);

        Set<String> tabSet = new HashSet<String>();
        // Each unit must hold a TAB condition under this key; otherwise getValueSet() is called on
        // null. Codes repeated across units collapse into one entry in the set.
        for (int i = 0; i < exportCondition.units.size(); i++) {
            OutputConditionUnit unit = (OutputConditionUnit) exportCondition.units.get(i);
            tabCondition = (ValueCondition) unit.getKvPairs().get(tabField);
            Set<Value> valueSet = tabCondition.getValueSet();
            for (Value value : valueSet) {
                tabSet.add(value.toString());
            }
        }

        Set<String> htabNames = new HashSet<String>();
        int regions = 0;
        for (String tabCode : tabSet) {
            // The table name depends on the first time of the scope, so the input changes with the
            // day being processed.
            String htabName = ClusterConstant.getHtable(tabCode, HTableType.IDENTITY, (Long) timeScope.getScope().getFirst());
            htabNames.add(htabName);
            regions += BizTable.getTableByCode(tabCode).getLastMode();
        }

        log.debug("*************splitSize:" + splitSize + "MB");
        log.debug("*************htabNames:" + htabNames);

        Configuration conf = new Configuration();
        // Each map container gets 3072 MB with a 1536 MB heap; the remainder is headroom beyond
        // the heap, and the sort buffer is 450 MB.
        conf.set("mapreduce.map.memory.mb", "3072");
        conf.set("mapreduce.map.java.opts", "-Djava.net.preferIPv4Stack=true -Xms512m -Xmx1536m");
        conf.set("mapreduce.map.cpu.vcores", "2");
        conf.set("mapreduce.task.io.sort.mb", "450");

        conf.set("mapreduce.reduce.shuffle.parallelcopies", "30");

        conf.set("mapreduce.reduce.memory.mb", "4096");
        conf.set("mapreduce.reduce.java.opts", "-Djava.net.preferIPv4Stack=true -Xms1024m -Xmx3584m");
        conf.set("mapreduce.reduce.cpu.vcores", "2");

        conf.set("mapreduce.output.fileoutputformat.compress", "false");
        conf.set("mapreduce.output.textoutputformat.separator", "\t");
        // One hour without progress is allowed before a task is killed.
        conf.set("mapreduce.task.timeout", String.valueOf(3600000));  //1h
        // Reducers start only after 85% of the maps finish.
        conf.set("mapreduce.job.reduce.slowstart.completedmaps", "0.85");
        // min and max split sizes are all set to the same value, so combined splits target one
        // size. Example: a splitSize field of 51200 gives 51200 * 1048576 bytes.
        conf.setLong("mapreduce.input.fileinputformat.split.minsize.per.node", splitSize * 1024 * 1024L);
        conf.setLong("mapreduce.input.fileinputformat.split.minsize.per.rack", splitSize * 1024 * 1024L);
        conf.setLong("mapreduce.input.fileinputformat.split.maxsize", splitSize * 1024 * 1024L);
        conf.set("mapreduce.job.max.split.locations", "100");
        // Shares the queue name configured for MsisdnImsiUpdater.
        conf.set("mapred.job.queue.name", MsisdnImsiUpdater.JOB_QUEUE_NAME);

        conf.set("htable.row.date", timeScope.getRowDay());

        //表描述（条件）参数
        WritableSerialization writableSer = new WritableSerialization();
        // Both blobs below are written through one serializer, which is opened before them and
        // closed in finally.
        writableSer.setConf(conf);
        WritableSerialization.WritableSerializer serializer = writableSer.getSerializer(TableDescriptor.class);

        serializer.open();
        try {
            // The MIME encoder inserts line breaks; AggMapper decodes with the matching MIME
            // decoder, which skips them.
            Base64.Encoder encoder = Base64.getMimeEncoder();
            TableDescriptorContext descriptorContext = CtlMsg.createTableDescriptorContext(true);
            byte[] bytes = serializer.serialize(descriptorContext);
            conf.set("biztab.desc", encoder.encodeToString(bytes));

            bytes = serializer.serialize(this.exportCondition);
            // AggMapper rebuilds the export condition from this key in its setup().
            conf.set("export.condition", encoder.encodeToString(bytes));
        } finally {
            serializer.close();
        }

        Job job = Job.getInstance(conf, AggJob.class.getSimpleName());
        job.setJarByClass(AggJob.class);

        job.setMapperClass(AggMapper.class);
        job.setReducerClass(AggReducer.class);

        job.setMapOutputKeyClass(AggKey.class);
        job.setMapOutputValueClass(AggValue.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(NullWritable.class);

        job.setInputFormatClass(CombineAsyncHFileInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        // Speculative execution is off, and a failed map gets only two attempts before the job
        // fails.
        job.setMapSpeculativeExecution(false);
        job.setReduceSpeculativeExecution(false);
        job.setMaxMapAttempts(2); //default is 4

        // These classes' jars and bdp-common.jar are made available to the tasks, so HBase,
        // ZooKeeper, protobuf and Guava classes resolve on the cluster.
        HadoopAssistant.addDependencyJars(job.getConfiguration(),
                new Class[]{
                        HConstants.class,
                        ClientProtos.class,
                        PUT.class,
                        CompatibilityFactory.class,
                        TableMapper.class,
                        ZooKeeper.class,
                        ChannelFactory.class,
                        Message.class,
                        Lists.class,
                        Trace.class,
                        ProtobufUtil.class,
                        MetricsRegistry.class},
                new String[]{CommonConfig.distriPackPath + "bdp-common.jar"});

        // The combiner's output types must equal the map output types, AggKey and AggValue, which
        // AggCombiner keeps.
        job.setCombinerClass(AggCombiner.class);

        job.setPartitionerClass(AggPartitioner.class);
        // AggPartitioner spreads keys over these three reducers by the first partition column.
        job.setNumReduceTasks(3);

        Path htabRootPath;
        FileStatus[] fstaArr;
        FileStatus fsta;
        fs = FileSystem.get(conf);
        for (String htabName : htabNames) {
            // Expects the default-namespace HBase layout on the job's file system: each table
            // directory holds region directories, each with an f0 family directory.
            htabRootPath = new Path("/hbase/data/default/" + htabName);
            fstaArr = fs.listStatus(htabRootPath);
            for (FileStatus status : fstaArr) {
                fsta = status;
                Path path = fsta.getPath();
                // Skips entries starting with a dot, which are table metadata or temporary
                // directories rather than regions.
                if (!path.getName().startsWith(".")) {
                    FileInputFormat.addInputPath(job, new Path(path, "f0"));
                }
            }
        }

        // Recursive listing inside each f0 directory, with HFilePathFilter deciding which files
        // count as input.
        FileInputFormat.setInputDirRecursive(job, true);
        FileInputFormat.setInputPathFilter(job, HFilePathFilter.class);

        FileOutputFormat.setOutputPath(job, outPath);

        // Any earlier output is deleted before submission, because FileOutputFormat refuses an
        // existing output directory.
        if (fs.exists(outPath)) {
            fs.delete(outPath, true);
        }

        return job;
    }
}
