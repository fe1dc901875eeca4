/*
 * Finds which of several candidate column names a CtlMsg's heads contain, trying them in list
 * order and throwing when none is present.
 */
package com.obnera.bdp.common.config;

import com.obnera.bdp.common.control.CtlMsg;

import java.util.List;

public class TableConfigHelper {

    public static String getCtlColumn(CtlMsg tabMsg, List<String> candidateColumns) throws Exception {
        for (String column : candidateColumns) {
            if (tabMsg.heads.indexOf(column) != -1) {
                return column;
            }
        }
        throw new Exception(tabMsg + "字段未知" + candidateColumns);
    }

    /**
     * Same search, but returns what heads.indexOf reports for the first candidate found instead of
     * its name.
     */
    public static int getCtlColumnIndex(CtlMsg tabMsg, List<String> candidateColumns) throws Exception {
        int colIndex = 0;
        for (String column : candidateColumns) {
            if ((colIndex = tabMsg.heads.indexOf(column)) != -1) {
                return colIndex;
            }
        }
        throw new Exception(tabMsg + "字段未知" + candidateColumns);
    }

}
