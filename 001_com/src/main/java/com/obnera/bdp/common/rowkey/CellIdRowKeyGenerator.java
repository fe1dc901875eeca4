/*
 * Builds HBase row keys around a record's CELL_ID field, combining a hash prefix, table id, cell
 * id, time parts, version, a per-process identity (last IP octet, PID mod 256, start time) and a
 * per-day serial number. The constructor fixes the per-process identity once and starts a daemon
 * thread that, about hourly, drops the serial counter of the day that lies expiredHours / 24 days
 * back. The overloads taking a ctl and a granularity look up the CELL_ID index and funnel into the
 * private builder, while the other two overloads return empty arrays. Every key is written into
 * one shared 30-byte buffer.
 */
package com.obnera.bdp.common.rowkey;

import com.obnera.bdp.api.IRowKeyGenerator;
import com.obnera.bdp.common.ctl.RichCtlConfig;
import com.obnera.bdp.common.ctl.TableSupplementConfig;
import com.obnera.bdp.common.ctl.ValidField;
import com.obnera.bdp.common.util.CommonUtil;
import com.obnera.bdp.common.util.Logger;
import com.obnera.bdp.common.util.NetAddressUtils;
import com.obnera.bdp.common.util.Shutdown;
import com.obnera.bdp.common.util.StringDecorate;
import com.obnera.bdp.common.util.ThreadAssistant;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.hbase.util.Hash;

public class CellIdRowKeyGenerator implements IRowKeyGenerator {

	private static final Logger logger=Logger.getLogger(CellIdRowKeyGenerator.class);

	/**
	 * 网口IP地址最后一段
	 */
	private byte rowKeyPart_ip;
	/**
	 * 进程号对256取模
	 */
	private byte rowKeyPart_process;
	/**
	 * 启动的时间点(时、分、秒)
	 */
	private byte[] rowKey_startTime=new byte[3];

	/**
	 * Exactly filled by each key (2+1+8+2+3+1+1+1+3+8 = 30 bytes). The returned key is this
	 * buffer's backing array, reused on every call, so a caller must use or copy it before the
	 * next call.
	 */
	private ByteBuffer byteBuffer= ByteBuffer.allocate(30);

	/**
	 * 按时间分区的流水
	 */
	private ConcurrentHashMap<String, AtomicLong> rowKeySerial = new ConcurrentHashMap<>();

    /**
     * Any failure while resolving the IP, PID or start time ends the process through
     * Shutdown.systemExit. For example, an address ending in .200 stores byte -56, and PID 1000
     * gives 1000 % 256 = 232.
     */
    public CellIdRowKeyGenerator(String ipSegment, final int expiredHours) {
		try{
            rowKeyPart_ip = Integer.valueOf(NetAddressUtils.getIp(ipSegment).split("\\.")[3]).byteValue();
			rowKeyPart_process = (byte) (CommonUtil.getPID() % 256);
			// Local wall-clock hour, minute and second, each of which fits in one byte.
			String startTime = new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis());
			String[] timeSpilt = startTime.split(":");
			rowKey_startTime[0] = Integer.valueOf(timeSpilt[0]).byteValue();
			rowKey_startTime[1] = Integer.valueOf(timeSpilt[1]).byteValue();
			rowKey_startTime[2] = Integer.valueOf(timeSpilt[2]).byteValue();
            logger.info("以CELL_ID字段为核构建RowKey入库HBase >> rowKeyPart_ip:"+rowKeyPart_ip
                    +", rowKeyPart_process:"+rowKeyPart_process+", startTime:"+startTime);
		}catch (Exception e){
			Shutdown.systemExit(-1, new Exception("初始化构建CELL_ID的入库HBase的RowKey遇到异常, 程序即将退出", e));
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public  void run() {
				// Integer division: expiredHours 50 keeps 2 days, and any value below 24 gives 0,
				// which targets the current day.
				int keepDays = expiredHours / 24;
				Calendar calendar = Calendar.getInstance();
				long lastCheckPoint = System.currentTimeMillis();
				while (true){
					// Wakes every 10 minutes but acts only once at least an hour has passed since
					// the last check.
					ThreadAssistant.sleep(10, TimeUnit.MINUTES);
					if(System.currentTimeMillis() - lastCheckPoint < 60L*60*1000){
						continue;
					}
					lastCheckPoint = System.currentTimeMillis();
					calendar.setTimeInMillis(System.currentTimeMillis());
					// Formats the target day as a four-digit year, two-digit month (Calendar
					// months start at zero, hence + 1) and two-digit day, matching the day key
					// used by getRowKey.
					calendar.add(Calendar.DAY_OF_MONTH, -1 * keepDays);
					StringBuilder expireDayBuilder = new StringBuilder();
					final String expireDay = expireDayBuilder.append(StringDecorate.fillZero(calendar.get(Calendar.YEAR), 4))
							.append(StringDecorate.fillZero(calendar.get(Calendar.MONTH) + 1, 2))
							.append(StringDecorate.fillZero(calendar.get(Calendar.DAY_OF_MONTH), 2)).toString();
					// Only that one day's counter is removed on each pass.
					if(rowKeySerial.containsKey(expireDay)){
						rowKeySerial.remove(expireDay);
					}
					
				}
			}
		}, CellIdRowKeyGenerator.class.getSimpleName() + "_Daemon");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 基于CellId构建rowKey
     * @param ctl 控制对象
     * @param timeGranularity 时间颗粒度
	 * @param fieldsData 格式化数据
	 * @param recordDateTime 每条记录数据的时间
	 * @return 当前CellId生成流水的记录数rowKey
	 */
	@Override
	public byte[] getRowKey(RichCtlConfig ctl, String timeGranularity, List<byte[]> fieldsData, String recordDateTime) {
		// Returns null when the ctl has no CELL_ID index or the index is negative.
		Short cellIdIndex = ctl.getValidIndx(ValidField.CELL_ID);
		if (null!=cellIdIndex && cellIdIndex >=0){
			return getRowKey(ctl, timeGranularity, fieldsData.get(cellIdIndex), recordDateTime);
		}
		return null;
	}

	/**
	 * CellId模式不被此用
	 * @param fieldsData 每个字段最终形成的bytes[]
	 * @param ctl 控制对象
     * @param recordDateTime 每条记录数据的时间
	 * @return 空数组
	 */
	@Override
	public byte[] getRowKey(Map<Short, byte[]> fieldsData, RichCtlConfig ctl, String recordDateTime) {
		return new byte[0];
	}

    /**
     * 基于CellId构建rowKey
     * @param ctl 控制对象
     * @param timeGranularity 时间颗粒度
     * @param fieldsData 每个字段最终形成的bytes[]
     * @param recordDateTime 每条记录数据的时间
     * @return 当前CellId生成流水的记录数rowKey
     */
	@Override
	public byte[] getRowKey(RichCtlConfig ctl, String timeGranularity, Map<Short, byte[]> fieldsData, String recordDateTime) {
		// Same as the List overload, but the CELL_ID bytes are looked up by key in a map.
		Short cellIdIndex = ctl.getValidIndx(ValidField.CELL_ID);
		if (null!=cellIdIndex && cellIdIndex >=0){
			return getRowKey(ctl, timeGranularity, fieldsData.get(cellIdIndex), recordDateTime);
		}
		return null;
	}

	/**
	 * CellId模式不被此用
	 * @param fieldsData 格式化数据
	 * @param supplementConfig 补字段配置对象
	 * @param ctl 控制对象
     * @param timeInRecord 每条记录数据的时间
	 * @return 空数组
	 */
	@Override
	public byte[][] getRowKey(Map<Short, byte[]> fieldsData, TableSupplementConfig supplementConfig, RichCtlConfig ctl, long timeInRecord) {
		return new byte[0][];
	}
    /**
     * rowKey=hash(tableId+cellId+分区时分)%1000 2 Bytes + tableId 1 Bytes + cellId 8 Bytes + 分区时分 2 Bytes + 记录时间 3 Bytes + version 1 Bytes + ip最后一段 1 Bytes + 进程号 1 Bytes + 启动时间 3 Bytes + 流水号 8 Bytes
	 * @param cellIdData 已经处理完成的CELL_ID字段的byte[]
     * @param recordDateTime 每条记录数据的时间
	 * @return 当前CellId生成流水的记录数rowKey
	 */
	private byte[] getRowKey(RichCtlConfig ctl,String timeGranularity, byte[] cellIdData, String recordDateTime){

		// A missing or empty CELL_ID value becomes "-1", which is written below as the long -1.
		String cellId = "-1";
		if (null!=cellIdData && cellIdData.length>0)
			cellId = new String(cellIdData);

		// The granularity needs at least 12 characters: the first 8 are the day and the next 4 are
		// the hour and minute, so characters 8-11 of "1435" give bytes 14 and 35.
		String day = timeGranularity.substring(0, 8);
		String minutePartition = timeGranularity.substring(8, 12);

		// Using putIfAbsent and then get means two threads racing on a new day end up sharing the
		// same counter.
		AtomicLong serial = rowKeySerial.get(day);
		if(serial == null){
			rowKeySerial.putIfAbsent(day, new AtomicLong(0L));
			serial=rowKeySerial.get(day);
		}
		String tableId = ctl.getCtlConfig().tableId;
		byteBuffer.clear();
		// Hashing tableId, cellId and minutePartition together and taking % 1000 spreads keys
		// across up to 1000 two-byte prefixes.
		short hashValue = (short)(Math.abs(Hash.getInstance(Hash.MURMUR_HASH3).hash((tableId+cellId+minutePartition).getBytes())) % 1000);
		byteBuffer.putShort(hashValue);
		// tableId and cellId must be numeric, or parsing throws NumberFormatException. tableId is
		// truncated to one byte.
		byteBuffer.put((byte)Integer.parseInt(tableId));
		byteBuffer.putLong(Long.parseLong(cellId));
		byteBuffer.put((byte)Integer.parseInt(minutePartition.substring(0,2)));
		byteBuffer.put((byte)Integer.parseInt(minutePartition.substring(2,4)));
		// The first six characters of recordDateTime are read as three two-digit numbers.
		byteBuffer.put((byte)Integer.parseInt(recordDateTime.substring(0, 2)));
		byteBuffer.put((byte)Integer.parseInt(recordDateTime.substring(2,4)));
		byteBuffer.put((byte)Integer.parseInt(recordDateTime.substring(4,6)));
		byteBuffer.put((byte)ctl.getCtlConfig().version);
		byteBuffer.put(rowKeyPart_ip);
		byteBuffer.put(rowKeyPart_process);
		byteBuffer.put(rowKey_startTime);
		//流水号自增
		byteBuffer.putLong(serial.incrementAndGet());

		return byteBuffer.array();
	}
}
