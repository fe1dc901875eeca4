/*
 * Holds a start/end pair of raw bytes and, when the start is not 8 bytes long, a compact
 * three-byte form of each, parsed from six-digit text.
 */
package com.obnera.bdp.common.control;

import org.apache.hadoop.hbase.util.Bytes;

public class TimeRange {
    private byte[] originalStart;
    private byte[] originalEnd;
    private byte[] start;
    private byte[] end;

    public TimeRange(byte[] originalStart, byte[] originalEnd) {
        this.originalStart = originalStart;
        this.originalEnd = originalEnd;
        // Only the start's length is checked, and the end is assumed to use the same encoding.
        // Both texts need at least six digits, or substring or parseInt throws. With 8-byte input,
        // start and end stay null. Example: text 093015 becomes {9, 30, 15}; two-digit values
        // never exceed 99, so the byte cast keeps them positive.
        if(originalStart.length != 8){
            String startTimeStr = Bytes.toString(originalStart);
            String endTimeStr = Bytes.toString(originalEnd);
            start = new byte[3];
            start[0] = (byte)Integer.parseInt(startTimeStr.substring(0,2));
            start[1] = (byte)Integer.parseInt(startTimeStr.substring(2,4));
            start[2] = (byte)Integer.parseInt(startTimeStr.substring(4,6));
            end = new byte[3];
            end[0] = (byte)Integer.parseInt(endTimeStr.substring(0,2));
            end[1] = (byte)Integer.parseInt(endTimeStr.substring(2,4));
            end[2] = (byte)Integer.parseInt(endTimeStr.substring(4,6));
        }
    }

    public byte[] getOriginalStart() {
        return originalStart;
    }

    public void setOriginalStart(byte[] originalStart) {
        this.originalStart = originalStart;
    }

    public byte[] getOriginalEnd() {
        return originalEnd;
    }

    public void setOriginalEnd(byte[] originalEnd) {
        this.originalEnd = originalEnd;
    }

    public byte[] getStart() {
        return start;
    }

    public void setStart(byte[] start) {
        this.start = start;
    }

    public byte[] getEnd() {
        return end;
    }

    public void setEnd(byte[] end) {
        this.end = end;
    }


}
