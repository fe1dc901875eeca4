/*
 * Replays queries from a tab-separated input file against a query service on the loopback port and
 * writes filtered result rows to one file per query. For each input line, main opens a socket and
 * runs two ClientSimulator threads that share one Mediator. The thread holding the output stream
 * sends a single framed MSG_QUERY request and then waits on the Mediator. The thread holding the
 * input stream reads framed replies, writes the kept rows to a file and wakes the writer. main
 * joins both threads before it closes the socket and moves on to the next line.
 */
package com.obnera.bdp.query.service;

import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.util.BytesSplitter;
import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.exception.CallException;
import com.obnera.bdp.query.handle.Command;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class ExtractData {
    private static Logger logger = Logger.getLogger(ExtractData.class);
    /**
     * One mapper is shared by every reader thread and is used only to parse reply payloads into
     * maps.
     */
    private static ObjectMapper objMapper = new ObjectMapper();
    
    /**
     * Expects args[0] as the input file path and args[1] as an output path prefix; a missing
     * argument throws before anything is opened. Lines are handled one after another, so two
     * connections are never open at the same time.
     */
    public static void main(String[] args) {
        String infile = args[0];
        String outfile = args[1];
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(infile), "utf-8"), 65536);
            String line = null;
            while ((line = br.readLine()) != null) {
                // 初始化Socket连接
                Socket socket = null;
                OutputStream out = null;
                InputStream in = null;
                try {
                    // A new connection is opened for each input line; a failure on one line is
                    // logged by the inner catch and the loop goes on to the next line.
                    socket = new Socket(java.net.InetAddress.getLoopbackAddress(), com.obnera.bdp.query.common.QueryConstant.SOCKET_PORT);
                    System.out.println(socket.getSendBufferSize());
                    out = socket.getOutputStream();
                    in = socket.getInputStream();
                    List<Thread> ths = new ArrayList<Thread>();
                    // One Mediator per connection is the monitor both threads synchronize on; a
                    // fresh one is made for each line.
                    Mediator lock = new Mediator(1000);
                    // Both threads receive the trimmed line (tab-separated MSISDN, start time and
                    // end time, as the writer splits it) and the output prefix.
                    String[] args1 = {line.trim(), outfile};
                    // The writer gets only the output stream and the reader only the input stream;
                    // run() picks its role by which stream is non-null.
                    ClientSimulator client = new ClientSimulator(out, null, args1, lock);
                    ths.add(client);
                    client.start();
                    client = new ClientSimulator(null, in, args1, lock);
                    ths.add(client);
                    client.start();
                    // Both threads must finish before the finally block closes the streams and
                    // socket, or the reader could lose the rest of the reply stream.
                    for (Thread th : ths) {
                        th.join();
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Errors outside the per-line block, such as failing to open or read the input file,
            // stop the whole run.
            throw new RuntimeException(e); 
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Serves as the wait/notify monitor between the two threads of a connection and records when
     * the reader has finished.
     */
    public static class Mediator {
        int limit;
        /**
         * Set only by the reader thread when it ends, while holding the monitor; the writer checks
         * it so that it does not wait for a notify that would never come.
         */
        boolean done;
        public Mediator(int limit) {
            this.limit = limit;
        }
    }
    
    /**
     * One half of a connection: run() sends the query when out is set and consumes replies when in
     * is set; main always gives each instance exactly one of the two streams.
     */
    public static class ClientSimulator extends Thread {
        private OutputStream out = null;
        private InputStream in = null;
        private String[] args;
        private Mediator lock;
        /**
         * Positions, within each returned row, of the named columns; they are resolved in run()
         * from the header names of the control message and are read only by the reading half.
         */
        private int msisdnIndex;
        private int imsiIndex;
        private int httpLpakDelayIndex;
        private int httpLAckDelayIndex;
        
        public ClientSimulator(OutputStream out, InputStream in, String[] args, Mediator lock) {
            this.out = out;
            this.in = in;
            this.args = args;
            this.lock = lock;
        }

        @Override
        public void run() {
            long cid = Thread.currentThread().getId();
            String queryId = UUID.randomUUID().toString();
            // Loads the header names of the latest control message for table "31", the same table
            // the request names; these locate the columns to test and to blank.
            CtlMsg ctlMsg = CtlMsg.getLatestCtlMsg("31");
            List<String> fields = ctlMsg.heads;
            msisdnIndex = fields.indexOf("MSISDN");
            imsiIndex = fields.indexOf("IMSI");
            httpLpakDelayIndex = fields.indexOf("HTTP_LASTPACKET_1STREQ_DELAY");
            httpLAckDelayIndex = fields.indexOf("HTTP_LASTACK_DELAY");
            try {
                // 请求发送统计数据请求
                if (out != null) {
                    Command reqCommand = Command.MSG_QUERY;
                    // 构建访问请求数据
                    String mapString = null;
                    // condArr[0] is the MSISDN, [1] the start time and [2] the end time; a line
                    // with fewer than three tab-separated parts throws while the request is built,
                    // so the writer logs the error and ends without sending.
                    String[] condArr = args[0].split("\t");
                    // Requests up to 100000 rows of table 31, bounded by the line's STARTTIME,
                    // ENDTIME and MSISDN values; queryid is this thread's random UUID.
                    mapString = new StringBuilder("{\"checksum\":0,\"condition\":[{\"datatype\":0,\"field\":\"STARTTIME\",\"logic\":4,\"value\":\"")
                            .append(condArr[1]).append("\"}")
                            .append(",{\"datatype\":0,\"field\":\"ENDTIME\",\"logic\":1,\"value\":\"")
                            .append(condArr[2]).append("\"}")
                            .append(",{\"datatype\":1,\"field\":\"MSISDN\",\"logic\":7,\"value\":\"").append(condArr[0]).append("\"}")
                            .append("],")
                            .append("\"data\":[],\"datanum\":\"100000\",\"errormsg\":\"\",\"exportCfg\":null,")
                            .append("\"fields\":\"LENGTH,CITY,INTERFACE,XDR_ID,RAT,IMSI,IMEI,MSISDN,MACHINE_IP_ADD_TYPE,SGW_GGSN_IP_ADD,ENB_SGSN_IP_ADD,SGW_GGSN_PORT,ENB_SGSN_PORT,ENB_SGSN_GTP_TEID,SGW_GGSN_GTP_TEID,TAC,CELL_ID,APN,APP_TYPE_CODE,PROCEDURE_STARTTIME,PROCEDURE_ENDTIME,PROTOCOL_TYPE,APP_TYPE,APP_SUB_TYPE,APP_CONTENT,APP_STATUS,USER_IPV4,USER_IPV6,USER_PORT,L4_PROTOCAL,APP_SERVER_IP_IPV4,APP_SERVER_IP_IPV6,APP_SERVER_PORT,UL_DATA,DL_DATA,UL_IP_PACKET,DL_IP_PACKET,UP_TCP_DISORDER_NUM,DOWN_TCP_DISORDER_NUM,UP_TCP_RETRANS_NUM,DOWN_TCP_RETRANS_NUM,TCP_CREACTLINK_RESPONSE_DELAY,TCP_CREACTLINK_CONFIRM_DELAY,UL_IP_FRAG_PACKETS,DL_IP_FRAG_PACKETS,TCP_1STREQUEST_DELAY,TCP_1STREUEST_RESPONSE_DELAY,TCP_WINDOW_SIZE,TCP_MSS_SIZE,TCP_CREATELINK_TRYTIMES,TCP_LINK_STATUS,SESSION_FINISH_INDICATOR,ULRTTTIMES,DLRTTTIMES,ULRTTTOTALDELAY,DLRTTTOTALDELAY,ULZEROWINDOWTIMES,DLZEROWINDOWTIMES,ULZEROWINDOWTOTALTIME,DLZEROWINDOWTOTALTIME,SESSIONRESETINDICATION,SESSIONRESETDIRECTION,INTSID1,INTSID2,INTAPPID,INTKEYWORDTYPEID,VCKEYWORD,INTWRULEID,INTARULEID,INTKRULEID,UP_TCP_LOST_NUM,DOWN_TCP_LOST_NUM,VERSION,TRANSACTION_TYPE,HTTP_WAP_AFFAIR_STATUS,HTTP_1STACK_1STREQ_DELAY,HTTP_LASTPACKET_1STREQ_DELAY,HTTP_LASTACK_DELAY,HOST,URI,XONLINEHOST,USER_AGENT,HTTP_CONTENT_TYPE,REFER_URI,COOKIE,CONTENT_LENGTH,TARGET_BEHAVIOR,WTP_INTERRUPT_TYPE,WTP_INTERRUPT_CAUSE,TITLE,KEYWORD,BUSS_BEHAVIOR_FLAG,BUSS_FINISH_FLAG,BUSS_DELAY,BUSS_BROWSER,PORTAL_APP_SET,IMUSERNAME,IMSOFTWARE_VERSION,IMOPERATION_TYPE,IMCLIENT_TYPE,IMDELAY,IMACTION,IMRESULT,RELOCATIONURI,BUFFERTIME,ESTPLAYTIME,REALPLAYTIME,CODERATE,VIDEOSIZE,STREAMIND,ISRATEAVAIL,DL_RATE_DATA,HOST1,XONLINEHOST1,VCLON,VCLAT\",")
                            .append("\"jsonData\":\"\",\"jsonlen\":0,\"moduleid\":\"2305\",\"msgid\":0,")
                            .append("\"queryid\":\"").append(queryId).append("\",\"rptExportDataConfig\":null,\"statxml\":\"\",\"table\":\"31\",\"tasktype\":\"2\",\"totaldatanum\":\"\"}").toString();
                    // Encoded with the platform default charset, so the length put in the header
                    // is a byte count, not a character count.
                    byte[] jsons = mapString.getBytes();
                    int jsonLenth = jsons.length;        
                    // Frame layout: three 4-byte ints (command code, payload length, and length
                    // XOR code as a check) followed by the payload. For example, a 1500-byte
                    // payload gives a 1512-byte frame with the ints at offsets 0, 4 and 8.
                    byte[] bytes = new byte[12 + jsonLenth];
                    int num = 0;
                    BytesUtils.intToByteArray(reqCommand.code, bytes, num);
                    num += 4;
                    logger.info(new StringBuilder().append(cid).append(" ").append(jsonLenth).toString());
                    BytesUtils.intToByteArray(jsonLenth, bytes, num);
                    num += 4;
                    BytesUtils.intToByteArray(jsonLenth ^ reqCommand.code, bytes, num);
                    num += 4;
                    for (int k = 0; k < jsons.length; k ++) {
                        bytes[num] = jsons[k];
                        num ++;
                    }
                    logger.info(new StringBuilder().append(cid).append(" out bytes.length:     ").append(bytes.length).toString());
                    // The write happens while holding the monitor, so the reader's notify cannot
                    // land before the wait starts; wait releases the monitor so the reader can
                    // enter. If the reader has already finished, done is true and the wait is
                    // skipped.
                    synchronized(lock) {
                        out.write(bytes);
                        out.flush();
                        if (!lock.done) {
                            lock.wait();
                        }
                    }
                    reqCommand = Command.MSG_GETDATA;
                }
                if (in != null) {
                    int dataCount = 0;
                    OutputStream out = null;
                    try {
                        // The file name is args[1] with the line appended, tabs and spaces turned
                        // into underscores and colons removed. For example, prefix "out/" and line
                        // "A\tB C\t1:2" give "out/A_B_C_12". No separator is added, so any
                        // directory separator must already end the prefix.
                        out = new FileOutputStream(new StringBuilder().append(args[1]).append(args[0].replace("\t", "_").replace(" ", "_").replace(":", "")).toString());
                        // Field and line delimiters are converted from hex strings to bytes once,
                        // before the read loop.
                        byte[] delimiterField = BytesSplitter.hexStringToBytes("7c");
                        byte[] delimiterLine = BytesSplitter.hexStringToBytes("0d0a");
                        while (true) {
                            // 读取服务端返回数据
                            byte[] buffer = new byte[12];
                            int len = in.read(buffer);
                            // Keeps reading until all 12 header bytes have arrived; a non-positive
                            // read sets len to that value and ends this loop, which the check
                            // below treats as the server closing.
                            while (len > 0 && len < buffer.length) {
                                int n = in.read(buffer, len, buffer.length - len);
                                if (n <= 0) {
                                    len = n;
                                } else {
                                    len += n;
                                }
                            }
                            // len is positive here only when the full header was read.
                            if (len > 0) {
                                // 解析返回信息
                                int cmdCode = BytesUtils.byteArrayToInt(buffer, 0);
                                int jsonLen = BytesUtils.byteArrayToInt(buffer, 4);
                                Command command = Command.get(cmdCode);
                                logger.info(new StringBuilder().append(cid).append(" in cmd=").append(command).append(" jsonLen=").append(jsonLen).toString());
                                
                                if (jsonLen > 0) {
                                    // 根据长度读取业务数据
                                    buffer = readBuffer(in, jsonLen);
                                    String jsonData = new String(buffer);
                                    try {
                                        // The payload is a JSON object whose "data" member, when
                                        // present, is a list of rows, each a list of string
                                        // columns.
                                        Map<String, Object> map = objMapper.readValue(jsonData, Map.class);
                                        List<List<String>> list = (List<List<String>>)map.get("data");
                                        if (list != null) {
                                            logger.info(new StringBuilder().append("数据条数:").append(list.size()).toString());
                                            for (List<String> line : list) {
                                                if (out == null) {
                                                    logger.debug(line);
                                                } else {
                                                    // A row is written only when both delay columns
                                                    // differ from "0"; for example, values "0" and "35"
                                                    // drop the row. MSISDN and IMSI are then cleared
                                                    // before writing.
                                                    if (!"0".equals(line.get(httpLpakDelayIndex)) && !"0".equals(line.get(httpLAckDelayIndex))) {
                                                        line.set(msisdnIndex, "");
                                                        line.set(imsiIndex, "");
                                                        String field = null;
                                                        // Every column but the last is followed by the field
                                                        // delimiter, and the last by the line delimiter. For
                                                        // example, the row [a, "", c] becomes a, delimiter,
                                                        // delimiter, c, line delimiter.
                                                        int length = line.size() - 1;
                                                        for (int i = 0; i < length; i ++) {
                                                            field = line.get(i);
                                                            if (!"".equals(field)) {
                                                                out.write(field.getBytes());
                                                            }
                                                            out.write(delimiterField);
                                                        }
                                                        field = line.get(line.size() - 1);
                                                        if (!"".equals(field)) {
                                                            out.write(field.getBytes());
                                                        }
                                                        out.write(delimiterLine);
                                                    }
                                                }
                                            }
                                        }
                                        if (list != null) {
                                            dataCount += list.size();
                                        }
                                    } catch (Exception e) {
                                        // A payload that fails to parse is logged in full and ends
                                        // the read loop; the finally blocks then close the file
                                        // and release the writer.
                                        logger.warn(new StringBuilder().append(cid)
                                            .append(" 客户端收到消息length: ")
                                            .append(jsonData.length())
                                            .append(" json:\n").append(jsonData)
                                            .toString(), e);
                                        break;
                                    }
                                }
                                // Any reply other than MSG_END wakes the waiting writer. MSG_END
                                // ends the read loop; the writer is woken when the reader finishes.
                                if (command == Command.MSG_END) {
                                    break;
                                } else {
                                    dataCount = 0;
                                    // notify wakes at most one waiter, the writer; later notifies,
                                    // made when nothing is waiting, have no effect.
                                    synchronized (lock) {
                                        lock.notify();
                                    }
                                }
                            } else {
                                logger.info("==========退出==========");
                                break;
                            }
                        }
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                        logger.debug("************out close");
                    }
                }
            } catch (Exception e) {
                // An error in either role ends only that thread; the reader's finally below still
                // releases the writer.
                logger.error(new StringBuilder().append(cid).append(e.getMessage()).toString(), e);
            } finally {
                if (in != null) {
                    // Only the reader sets done and calls notifyAll, so the writer cannot stay
                    // blocked once the reader has exited, however the reader ended.
                    synchronized (lock) {
                        lock.done = true;
                        lock.notifyAll();
                    }
                }
                logger.info(new StringBuilder().append(cid).append(" client closed").toString());
            }
        }
    }
    
    /**
     * Reads exactly bufLength bytes, requesting at most 65536 per read; for example, 150000 bytes
     * are requested as 65536, 65536 and 18928. Returns null if the stream ends first and an empty
     * array for 0. Any exception, including the NegativeArraySizeException from a negative length,
     * is wrapped in a CallException that carries only the exception class name.
     */
    public static byte[] readBuffer(InputStream inStream, int bufLength) throws CallException {
        try {
            int len = 0;
            byte[] chunk = new byte[Math.min(bufLength, 65536)];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
            while (bufLength > 0) {
                len = inStream.read(chunk, 0, Math.min(bufLength, chunk.length));
                if (len > 0) {
                    buffer.write(chunk, 0, len);
                    bufLength -= len;
                } else {
                    return null;
                }
            }
            return buffer.toByteArray();
        } catch (Exception e) {
            throw new CallException(e.getClass().getName());
        }

    }
    
    /**
     * Takes the runtime name up to the first '@' and parses it as an int; a name whose prefix is
     * not a number makes Integer.valueOf throw NumberFormatException.
     */
    public static final int getProcessID(){
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        return Integer.valueOf(runtimeMXBean.getName().split("@")[0]);
    }

}
