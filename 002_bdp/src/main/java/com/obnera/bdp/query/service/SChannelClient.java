/*
 * Test client that sends one framed JSON query request to the query server on the loopback address
 * and prints each reply frame until the end command arrives. A frame is a 12-byte header of three
 * ints (command, body length, and the command XORed with the length) followed by the body. The
 * request is written while the channel is non-blocking. The channel is then taken off its selector
 * and switched to blocking mode so replies can be read from a stream that honours a read timeout.
 */
package com.obnera.bdp.query.service;

import com.obnera.bdp.query.common.BytesUtils;
import com.obnera.bdp.query.common.QueryConstant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class SChannelClient {
    
    private static Logger logger = Logger.getLogger(SChannelClient.class);
    
    public static void main(String[] args) throws Exception{
        Selector selector = null;
        SocketChannel socketChannel = null;
        
        try {
            selector = Selector.open();
            // SocketChannel.open with an address connects before returning, so the channel is
            // already connected when it is made non-blocking and registered.
            socketChannel = SocketChannel.open(new InetSocketAddress("127.0.0.1", QueryConstant.SOCKET_PORT));
            socketChannel.configureBlocking(false);
            socketChannel.register(selector, SelectionKey.OP_CONNECT);
            
            String jsonString;
            // The condition lets j take only 0, so the body runs exactly once: one request sent,
            // then its replies drained.
            for(int j = 0; j<1;j++){
                jsonString = null;

                // This sample is overwritten by the next assignment, so only the second sample is
                // sent when no argument is given.
                jsonString = "{\"checksum\":0,\"condition\":[{\"datatype\":0,\"field\":\"STARTTIME\",\"logic\":4,\"value\":\"2015-04-15 09:00:00\"},{\"datatype\":0,\"field\":\"ENDTIME\",\"logic\":1,\"value\":\"2015-04-15 09:10:00\"},{\"datatype\":1,\"field\":\"IMSI\",\"logic\":97,\"value\":\"460001234567890\"}],\"data\":[],\"datanum\":\"10\",\"errormsg\":\"\",\"exportCfg\":null,\"fields\":\"\",\"jsonData\":\"\",\"jsonlen\":0,\"moduleid\":\"2305\",\"msgid\":0,\"queryid\":\"C5C23C7A12D10E2BA7DDEAEF95E8FF71_2305_1426139752762\",\"statxml\":\"\",\"table\":\"15\",\"tasktype\":\"2\",\"totaldatanum\":\"\"}";

                jsonString = "{\"checksum\":0,\"condition\":[{\"datatype\":0,\"field\":\"STARTTIME\",\"logic\":4,\"value\":\"2015-04-16 00:00:00\"},{\"datatype\":0,\"field\":\"ENDTIME\",\"logic\":1,\"value\":\"2015-04-16 10:00:00\"},{\"datatype\":1,\"field\":\"APP_TYPE\",\"logic\":7,\"value\":\"2,5,8,13,12,11\"},{\"datatype\":1,\"field\":\"CITY\",\"logic\":7,\"value\":\"10314,10318,10310,10311\"},{\"datatype\":1,\"field\":\"APP_STATUS\",\"logic\":7,\"value\":\"0\"}],\"data\":[],\"datanum\":\"1000\",\"errormsg\":\"\",\"exportCfg\":null,\"fields\":\"PROCEDURE_STARTTIME,PROCEDURE_ENDTIME,RAT,INTERFACE,APP_TYPE_CODE,APP_TYPE,APP_SUB_TYPE,APP_CONTENT,MSISDN,IMSI,IMEI,TACID,USER_IPV4,USER_IPV6,APN,CITY,SGW_GGSN_IP_ADD,SGW_GGSN_PORT,SGW_GGSN_GTP_TEID,ENB_SGSN_IP_ADD,ENB_SGSN_PORT,ENB_SGSN_GTP_TEID,TAC,CELL_ID,APP_STATUS,XDR_ID,PROTOCOL_TYPE,L4_PROTOCAL,APP_SERVER_IP_IPV4,APP_SERVER_IP_IPV6,APP_SERVER_PORT,UL_DATA,DL_DATA,UL_IP_PACKET,DL_IP_PACKET,UP_TCP_DISORDER_NUM,DOWN_TCP_DISORDER_NUM,UP_TCP_RETRANS_NUM,DOWN_TCP_RETRANS_NUM,TCP_CREACTLINK_RESPONSE_DELAY,TCP_CREACTLINK_CONFIRM_DELAY,UL_IP_FRAG_PACKETS,TCP_1STREQUEST_DELAY,TCP_1STREUEST_RESPONSE_DELAY,TCP_WINDOW_SIZE,TCP_MSS_SIZE,TCP_CREATELINK_TRYTIMES,TCP_LINK_STATUS,SESSION_FINISH_INDICATOR,SESSIONRESETINDICATION,SESSIONRESETDIRECTION,ULRTTTIMES,DLRTTTIMES,ULRTTTOTALDELAY,DLRTTTOTALDELAY,ULZEROWINDOWTIMES,ULZEROWINDOWTOTALTIME,DLZEROWINDOWTIMES,DLZEROWINDOWTOTALTIME,VERSION,TRANSACTION_TYPE,HTTP_WAP_AFFAIR_STATUS,HTTP_1STACK_1STREQ_DELAY,HTTP_LASTPACKET_1STREQ_DELAY,HTTP_LASTACK_DELAY,HOST,URI,XONLINEHOST,USER_AGENT,HTTP_CONTENT_TYPE,REFER_URI,COOKIE,CONTENT_LENGTH,TARGET_BEHAVIOR,WTP_INTERRUPT_TYPE,WTP_INTERRUPT_CAUSE,TITLE,KEYWORD,BUSS_BEHAVIOR_FLAG,BUSS_FINISH_FLAG,BUSS_DELAY,BUSS_BROWSER,PORTAL_APP_SET,BUFFERTIME,ESTPLAYTIME,REALPLAYTIME,CODERATE,VIDEOSIZE,STREAMIND,IMUSERNAME,IMSOFTWARE_VERSION,IMCLIENT_TYPE,IMOPERATION_TYPE,IMACTION,IMRESULT,IMDELAY,RELOCATIONURI,TDRID,CALLID,INTSID1,INTSID2,INTAPPID,INTKEYWORDTYPEID,VCKEYWORD,INTWRULEID,INTARULEID,INTKRULEID\",\"jsonData\":\"\",\"jsonlen\":0,\"moduleid\":\"2304\",\"msgid\":0,\"queryid\":\"CCA94287F6C5EA7FF9C410266491F574_2304_1429154336406\",\"rptExportDataConfig\":null,\"statxml\":\"\",\"table\":\"19,31,37,27,33,35,21,23,29,25\",\"tasktype\":\"2\",\"totaldatanum\":\"\"}";
                // a request body given on the command line replaces the sample
                if(args.length > 0) jsonString = args[0];


                // getBytes uses the platform default charset, so jsonlength counts encoded bytes,
                // not characters; non-ASCII text gives more bytes than characters.
                byte[] jsonbyte = jsonString.getBytes();
                int jsonlength = jsonbyte.length;
                // Frame layout is three 4-byte ints (command 102, body length, checksum) and then
                // the body; a 500-byte body gives checksum 102 ^ 500 = 402 and a 512-byte array.
                byte[] bytes = new byte[4+4+4+jsonlength];
                int index = 0;
                BytesUtils.intToByteArray(102, bytes,index);
                index += 4;
                System.out.println(jsonlength);
                BytesUtils.intToByteArray(jsonlength, bytes,index);
                index += 4;
                BytesUtils.intToByteArray(102 ^ jsonlength, bytes,index);
                index += 4;
                
                for(int i =0;i<jsonlength;i++){
                    bytes[index] = jsonbyte[i];
                    index ++;
                }
                System.out.println("out bytes.length:     "+bytes.length);
                ByteBuffer bytbuffer = ByteBuffer.wrap(bytes);
                
                int send_count = 0;
                // A write on a non-blocking channel may send part of the buffer or nothing, so the
                // inner loop repeats until the buffer is drained; send_count then equals the array
                // length and the outer loop ends.
                while(bytbuffer.array().length > send_count) {
                  while(bytbuffer.hasRemaining()) {
                      send_count += socketChannel.write(bytbuffer);
                  }
                }
                // Each reply is a 12-byte header (cmd, body length, checksum) and the body; the
                // client stops at END or when no reply comes for 30 s.
                socketChannel.keyFor(selector).cancel();
                // A cancelled key leaves the selector only at its next selection, which selectNow
                // performs; until then configureBlocking(true) would throw
                // IllegalBlockingModeException because the channel is still registered.
                selector.selectNow();
                socketChannel.configureBlocking(true);
                // Only reads through the socket's input stream honour this timeout, not channel
                // reads. A timeout raises SocketTimeoutException, which the outer catch prints
                // before closing.
                socketChannel.socket().setSoTimeout(30000);
                java.io.DataInputStream in = new java.io.DataInputStream(socketChannel.socket().getInputStream());
                int cmd = -1;
                // The frame carrying command 201 is still printed before the loop exits.
                while(cmd != 201){
                    byte[] header = new byte[12];
                    // readFully blocks until all 12 bytes arrive and throws EOFException if the
                    // server closes first; the checksum in bytes 8 to 11 is not checked here.
                    in.readFully(header);
                    cmd = BytesUtils.byteArrayToInt(header, 0);
                    // The second header int gives the body size, and the whole body is read before
                    // the next header, which keeps frames aligned.
                    byte[] body = new byte[BytesUtils.byteArrayToInt(header, 4)];
                    in.readFully(body);
                    System.out.println("in cmd="+cmd);
                    System.out.println("客户端收到消息:"+new String(body));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                System.out.println("client close......");
                if (socketChannel != null) socketChannel.close();
                if (selector != null) selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Selector loop on its own selector: in each selected set, keys that are connectable or not
     * ready to read are skipped and left in the set, and readable ones are removed so they are not
     * reported again.
     */
    public static class ClientReader extends Thread{
        
        @Override
        public void run() {
            
            try {
                Selector selector = Selector.open();
                
                while(true) {
                    
                    selector.select();
                    Set<SelectionKey> selectedKeys = selector.selectedKeys();
                    Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
                    
                    while (keyIterator.hasNext()) {
                        SelectionKey key = keyIterator.next();
                        
                        if (key.isConnectable() || !key.isReadable()) {
                            continue;
                        }
                        keyIterator.remove();
                        
                    }
                }
                
            } catch (Exception e) {
                // the reader stops silently on any failure
                return;
            } 
        }
        
    }
}
