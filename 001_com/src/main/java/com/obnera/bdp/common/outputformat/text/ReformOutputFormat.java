/*
 * Holds the Configuration keys and the hex decoder that AttemptReformContext reads, on top of
 * Hadoop's FileOutputFormat, which supplies the output path and compression settings that the
 * context also uses.
 */
package com.obnera.bdp.common.outputformat.text;

import java.io.IOException;

import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * 输出以换行和分割符的可拆分标准格式
 * 例如
 * \n("a")\t("b")\n
 */
public class ReformOutputFormat<K, V> extends FileOutputFormat<K, V> {

	public static final String SEPERATOR = "mapreduce.output.textoutputformat.separator";
	public static final String SEPERATOR_HEX = "mapreduce.output.textoutputformat.separator.hex";
	public static final String LINE_SEPERATOR = "mapreduce.output.textoutputformat.line.separator";
	public static final String LINE_SEPERATOR_HEX = "mapreduce.output.textoutputformat.line.separator.hex";

	//单文件限制，默认200M
	public static final String LIMIT = "mapreduce.output.textoutputformat.limit";
	//输出文件序号的长度，默认为5
	public static final String DIGITS = "mapreduce.output.textoutputformat.digits";
	public static final String OUTPUTNAME_DELIMITER = "_";
	/**
	 * When set, AttemptReformContext writes files under this path instead of the committer's work
	 * path.
	 */
	public static final String REDIRECT_OUTPUT_PATH = "mapreduce.output.redirection.path";
	
	/**
	 * 十六进制字符串转字节数组
	 * @param str 十六进制字符串
	 * @return 每两位十六进制字符对应的字节
	 */
	public static byte[] hexStringToBytes(String str) {
		// Reads two characters per byte and drops a trailing odd character: "0d0a" gives bytes 13
		// and 10, while "0d0" gives only 13. Non-hex characters make Integer.parseInt throw
		// NumberFormatException.
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(str.substring(i * 2, (1 + i) * 2), 16);
		}
		return b;
	}

	@Override
	public RecordWriter<K, V> getRecordWriter(TaskAttemptContext taskattemptcontext)throws IOException, InterruptedException {
		//RecordWriter空实现
		return null;
	}
	 

}
