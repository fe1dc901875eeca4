package org.apache.hadoop.hbase.protobuf;

import java.util.List;

/**
 * Helpers for the custom filter protobufs.
 */
public class MyProtobufUtil {

    /**
     * Joins the names with commas; parseFrom splits them again on ",".
     */
    public static String listToString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
