/*
 * V1 always returns record offset 0; V2 returns length times the byte at start plus 1, so byte 3
 * with length 4 gives 13.
 */
package com.obnera.bdp.query.hbase.control;

import com.obnera.bdp.common.control.HValueVersion;

public enum CommonValueVersion implements HValueVersion {
    V1 {
        @Override
        public int getRecordOffset(byte[] valArr, int start, int length) {
            return 0;
        }
    },
    V2 {
        @Override
        public int getRecordOffset(byte[] valArr, int start, int length) {
            return length * valArr[start] + 1;
        }
    }
}
