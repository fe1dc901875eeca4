/*
 * Adds jar files to a MapReduce job's tmpjars setting so that they reach the task nodes.
 */
package com.obnera.bdp.common.inputformat;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.util.StringUtils;

/**
 * MapReduce作业的辅助方法
 */
public class HadoopAssistant {

	/**
	 * 把classes所在的jar和本地jar(localJars)加入作业的tmpjars，随作业分发到各节点
	 */
	public static void addDependencyJars(Configuration conf, Class<?>[] classes, String[] localJars) throws IOException {
		// First lets HBase add the jars holding the given classes to tmpjars.
		TableMapReduceUtil.addDependencyJars(conf, classes);
		// Reads back the comma-separated list; the linked set keeps its order and drops
		// duplicates.
		Set<String> jars = new LinkedHashSet<>(conf.getStringCollection("tmpjars"));
		FileSystem localFs = FileSystem.getLocal(conf);
		for (String localJar : localJars) {
			// Qualified against the local file system, so "lib/x.jar" becomes a file: URI under
			// the working directory.
			jars.add(localFs.makeQualified(new Path(localJar)).toString());
		}
		// Written back comma-joined, replacing the earlier value.
		conf.set("tmpjars", StringUtils.arrayToString(jars.toArray(new String[jars.size()])));
	}
}
