/*
 * Builds a one-day export condition from command-line arguments and then runs the export once,
 * synchronously. main parses the date, time range, system and table conditions, partition fields
 * and count, local path and split size into a single OutputConditionUnit. ExportTask prunes dated
 * snapshot directories on HDFS older than 30 days while keeping the newest one. It then runs
 * AggJob into a new dated directory, and AppendJob when an earlier snapshot exists. Finally it
 * downloads the reduce output files to the local path and hands that path to RedisManager.main.
 */
package com.obnera.bdp.backend.phone.job;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Compare.Logic;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.condition.Value.TYPE;
import com.obnera.bdp.common.control.TimeRange;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.common.model.mr.FieldConditionPairs;
import com.obnera.bdp.common.model.mr.FieldKey;
import com.obnera.bdp.common.model.mr.OutputCondition;
import com.obnera.bdp.common.model.mr.OutputConditionUnit;
import com.obnera.bdp.common.model.mr.SysField;
import com.obnera.bdp.common.model.mr.SysFieldEnum;
import com.obnera.bdp.common.model.mr.TabField;
import com.obnera.bdp.common.model.mr.ValueCondition;
import com.obnera.bdp.common.util.FileUtil;
import com.obnera.bdp.query.common.RedisManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

public class MsisdnImsiProcess {
	private static final Logger log = Logger.getLogger(MsisdnImsiProcess.class);
	
	public static void main(String[] args) {
		try {
			
			log.info("---------------" + args.length + " " + Arrays.asList(args));
			
			// args[0] is a hyphen-separated year-month-day string, split further below to set the
			// calendar.
			String date = args[0];
			
			// args[1] holds start and end joined by a hyphen; each side is later stored as the
			// bytes of its string, not as a parsed number.
			String[] startEndTime = args[1].split("\\-");
			
			String[] sysConditionArr = args[2].split("&");
			
			String tabConditionStr = args[3];
			// The literal text "null" means there are no table conditions; system conditions in
			// args[2] are always required.
			String[] tabConditionArr = "null".equals(tabConditionStr) ? null : tabConditionStr.split("&");
			
			// args[4] has the form "fields#count", for example "$f1,f2#3". That gives partition
			// fields [$f1, f2] and a partition count of 3.
			String[] partFieldNum = args[4].split("#");
			String exportPath = args[5];
			
			
			OutputCondition exportCondition = new OutputCondition();
			
			List<OutputConditionUnit> units = new ArrayList<>();
			
			exportCondition.units = units;
			
			String[] partFields = partFieldNum[0].split(",");
			List<FieldKey> partFieldArr = new ArrayList<>();
			for (int i = 0; i < partFields.length; i++) {
				String partField = partFields[i];
				if (partField.startsWith("$")) {
					// A "$" prefix selects a SysFieldEnum constant by upper-cased name, and an
					// unknown name throws. The field's partition index is its position in the
					// list.
					partFieldArr.add(new SysField(SysFieldEnum.valueOf(partField.substring(1).toUpperCase()), i));
				} else {
					partFieldArr.add(new TabField(partField.toUpperCase(), i));
				}
			}
			
			exportCondition.partFieldArr = partFieldArr;
			exportCondition.partNum = Integer.parseInt(partFieldNum[1]);
			
			
			TimeRange timeRange = new TimeRange(Bytes.toBytes(startEndTime[0]), Bytes.toBytes(startEndTime[1]));
			
			FieldConditionPairs kvPairs = new FieldConditionPairs();
			
			List<String> conditionArr = new ArrayList<>();
			
			for (String condStr : sysConditionArr) {
				// System conditions get a "$" prefix here so that the key parsing below can tell
				// them apart from table conditions.
				conditionArr.add("$" + condStr);
			}
			
			if (tabConditionArr != null) {
				for (String condStr : tabConditionArr) {
					conditionArr.add(condStr);
				}
			}
			
			int indexAb = 0 ;
		
			Set<Integer> partFieldIndexSet = new HashSet<>();
			
			for (String condStr : conditionArr) {
				
				Compare.Logic condLogic = null;
				
				String keyName = null;
				String valueStr = null;
				
				// The first operator in getList order whose trimmed text occurs in the string
				// wins, so that order decides the result when one operator's text contains
				// another's. indexOf must be greater than 0, so a match at position 0, with an
				// empty key, is skipped.
				for (Compare.Logic logic : getList()) {
					if ((indexAb = condStr.indexOf(logic.ab.trim())) > 0) {
						condLogic = logic;
						
						keyName = condStr.substring(0, indexAb);
						valueStr = condStr.substring(indexAb + logic.ab.trim().length());
						
						break;
					}
				}
				
				if (condLogic == null) {
					// An unparseable condition aborts the whole run; main's catch only logs it,
					// and no job starts.
					throw new Exception(condStr + "有误");
				}
				
				ValueCondition valueCondition = new ValueCondition();
				valueCondition.setLogic(condLogic);
				
				// Equality takes a comma-separated list as a TEXT value set, so a value part "a,b"
				// becomes the set {a, b}.
				if (condLogic == Logic.equal) {
					valueCondition.setType(TYPE.TEXT);
					
					Set<Value> valueSet = new HashSet<>();
					
					for (String valueOne : valueStr.split(",")) {
						Value value = Value.toValue(valueCondition.getType(), valueOne);
						valueSet.add(value);
					}
					
					valueCondition.setValueSet(valueSet);
					
				} else {
					// Null checks use TEXT; every other operator takes one NUMBER value, parsed
					// from the whole value part.
					if (condLogic == Logic.isNull || condLogic == Logic.notNull) {
						valueCondition.setType(TYPE.TEXT);
					} else {
						valueCondition.setType(TYPE.NUMBER);
					}
					
					Value value = Value.toValue(valueCondition.getType(), valueStr);
					valueCondition.setValue(value);
				}
				
				FieldKey condKey = null;
				
				if (keyName.startsWith("$")) {
					// Condition keys start with partition index -1 and only get a real index if
					// they match a partition field below.
					condKey = new SysField(SysFieldEnum.valueOf(keyName.substring(1).toUpperCase()), -1);
				} else {
					condKey = new TabField(keyName.toUpperCase(), -1);
				}
				
				int partFieldIndex = -1;
				
				for (int partIndex = 0; partIndex < exportCondition.partFieldArr.size(); partIndex++) {
					FieldKey fieldKey = exportCondition.partFieldArr.get(partIndex);
					
					if (condKey.equals(fieldKey)) {
						log.debug("********ConditionPartition:" + fieldKey);
						partFieldIndex = partIndex;
						break;
					}
				}
	
				// Matched indexes are collected so that the remaining partition fields can be
				// found afterwards.
				if (partFieldIndex >= 0) {
					condKey.setPartitionIndex(partFieldIndex);
					
					partFieldIndexSet.add(partFieldIndex);
				}
				
				kvPairs.put(condKey, valueCondition);
				
			}
			
			log.info("********KvPairs:" + kvPairs);
			
			OutputConditionUnit unit = new OutputConditionUnit();
			unit.setKvPairs(kvPairs);
			
			List<FieldKey> otherPartFieldArr = new ArrayList<>();
			
			// Partition fields with no condition go to otherPartFieldArr; with fields [A, B, C]
			// and a condition on B, the list is [A, C].
			for (int partIndex = 0; partIndex < exportCondition.partFieldArr.size(); partIndex++) {
				FieldKey fieldKey = exportCondition.partFieldArr.get(partIndex);
				
				if (!partFieldIndexSet.contains(partIndex)) {
					otherPartFieldArr.add(fieldKey);
				}
			}
			
			log.debug("********OtherPartFieldArr:" + otherPartFieldArr);
			unit.setOtherPartFieldArr(otherPartFieldArr);
			
			unit.setTimeRange(timeRange);
			
			units.add(unit);
			
			String[] dateStr = date.split("\\-");
			
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, Integer.parseInt(dateStr[0]));
			// Calendar months are zero-based, so month text 3 becomes index 2.
			calendar.set(Calendar.MONTH, Integer.parseInt(dateStr[1]) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateStr[2]));
			
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			
			int splitSize = Integer.parseInt(args[6]);
			
			MsisdnImsiProcess.ExportTask task = new ExportTask(calendar, exportPath, exportCondition, splitSize);
			// The task is run directly on this thread instead of being scheduled on a Timer.
			task.run();
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Holds the run parameters fixed at construction; each run call performs the whole prune,
	 * aggregate, append, download and import sequence.
	 */
	static class ExportTask extends TimerTask {
		
		private Calendar dataDate;
		private String exportPath;
		private OutputCondition exportCondition;
		private int splitSize;
		
		public ExportTask(Calendar dataDate, String exportPath, OutputCondition exportCondition, int splitSize) {
			this.dataDate = dataDate;
			this.exportPath = exportPath;
			this.exportCondition = exportCondition;
			this.splitSize = splitSize;
		}
		
		@Override
		public void run() {
			FileSystem fs = null;
			try {
				final Path msisdnPath = new Path("/user/brd/job/msisdn_imsi/"); // 全量目录
				final Path appendPath = new Path("/user/brd/job/msisdn_imsi_append/"); // 增量目录
				Configuration conf = new Configuration();
				fs = FileSystem.get(conf);
				
				Calendar delDate = Calendar.getInstance();
				// The cutoff is 30 days before the current clock time, not before the data date.
				// As yyyyMMdd numbers, older days compare smaller.
				delDate.add(Calendar.DATE, -30);
				
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				long delDay = Long.parseLong(format.format(delDate.getTime()));
				
				Long day = null;
				Path lastPath = null;
				
				if (fs.exists(msisdnPath)) {
					FileStatus[] fileStatusArr = fs.listStatus(msisdnPath);
					
					for (FileStatus fileStatus : fileStatusArr) {
						Path aggPath = fileStatus.getPath();
						String aggPathName = aggPath.getName();
						// Only directories with all-digit names count as snapshots; anything else
						// is left alone.
						if (aggPathName.matches("\\d+")) {
							long aggDay = Long.parseLong(aggPathName);
							if (day == null || aggDay > day) {
								// The replaced snapshot is no longer the newest, so it may expire now.
								if (lastPath != null && day < delDay) {
									fs.delete(lastPath, true);
									log.info("删除过期数据：" + lastPath);
								}
								day = aggDay;
								lastPath = aggPath;
							}
							
							// 删除超过指定天数的历史数据
							if (aggDay < delDay && aggPath != lastPath) {
								fs.delete(aggPath, true);
								log.info("删除过期数据：" + aggPath);
							}
						}
					}
					
					log.info("最近全量数据目录：" + lastPath);
				}
				
				// 执行全量job
				long start = dataDate.getTime().getTime();
				// The scope covers exactly 24 hours starting at midnight of the data date.
				TimeScope timeScope = TimeScope.getTimeScope(start, start + 1000l * 24 * 60 * 60);
				log.info(timeScope.getRowDay() + " begin..");
				
				Path aggPath = new Path(msisdnPath, timeScope.getRowDay() + "/");
				try {
					AggJob aggJob = new AggJob(timeScope, aggPath, exportCondition, splitSize);
					aggJob.run();
					log.info("get全量号码完成");
				} catch(Exception ex) {
					log.warn("get全量号码失败");
					
					// 若job失败删除之前创建的目录
					fs.delete(aggPath, true);
					// Rethrowing skips the append, download and import; the outer catch logs the
					// failure.
					throw ex;
				}
				
				// 执行增量job
				Path getPath = null;
				// AppendJob receives the previous snapshot, the new snapshot, the fixed append
				// directory and the row day as its four arguments.
				if (lastPath != null) {
					AppendJob appendJob = new AppendJob();
					ToolRunner.run(appendJob, new String[] { lastPath.toString(), 
							aggPath.toString(), 
							appendPath.toString(), timeScope.getRowDay() });
					
					log.info("get增量号码完成");
					getPath = appendPath;
				} else {
					// With no earlier snapshot, the full result itself is downloaded.
					getPath = aggPath;
				}
				
				// 初始化本地目录
				File localDir = new File(exportPath);
				// Clearing the local directory keeps files from an earlier run out of the Redis
				// import.
				if (localDir.exists()) {
					FileUtil.delete(localDir);
				}
				
				// 下载文件到本地目录
				downDir(getPath, localDir, fs);
				
				log.info("下载完成");
				
				// 导入redis
				RedisManager.main(new String[] { exportPath });
				
				log.info("导入完成");
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 从HDFS下载指定文件到本地
	 * 
	 * @param srcDir - 原始目录
	 * @param destDir - 目标目录
	 * @param fs - HDFS文件系统
	 */
	public static void downDir(Path srcDir, File destDir, FileSystem fs) {
		FSDataInputStream in = null;
		FileOutputStream out = null;
		try {
			destDir.mkdirs();
			// Only direct children of srcDir are listed; subdirectories are not descended into.
			for(FileStatus fsta : fs.listStatus(srcDir)){
				Path filePath = fsta.getPath();
				String fileName = filePath.getName();
				// 只下载文件名以 -r-五位数字 结尾的reduce输出文件
				if (fileName.matches("^.+\\-r\\-\\d{5}$")) {
					in = fs.open(filePath, 1024 * 128);
					out = new FileOutputStream(new File(destDir, fileName));
					
					byte buf[] = new byte[1024 * 128];
					int count;
					while((count = in.read(buf)) != -1){
						out.write(buf, 0, count);
					}
					
					// Streams are closed after each file so that only one pair is open at a time.
					// The finally block covers a failure in the middle of a copy.
					IOUtils.closeStream(out);
					IOUtils.closeStream(in);
				}
			}
		} catch (Exception e) {
			// Wrapping as unchecked lets the failure reach ExportTask.run's catch, which logs it
			// and skips the Redis import.
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeStream(out);
			IOUtils.closeStream(in);
		}
	}
	
	/**
	 * Returns a new list on each call. Its order is the matching priority used by the condition
	 * parser in main.
	 */
	public static List<Logic> getList() {
		
		List<Logic> logicLst = new ArrayList<Logic>();
		logicLst.add(Logic.lessEqual);
		logicLst.add(Logic.greaterEqual);
		logicLst.add(Logic.notEqual);
		logicLst.add(Logic.equal);
		logicLst.add(Logic.lessThan);
		logicLst.add(Logic.greaterThan);
		logicLst.add(Logic.like);
		logicLst.add(Logic.isNull);
		logicLst.add(Logic.notNull);
		
		return logicLst;
	}
}
