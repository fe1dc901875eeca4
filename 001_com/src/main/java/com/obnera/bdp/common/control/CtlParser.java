/*
 * Reads a loader control script line by line into a CtlMsg. Nothing is considered until a line
 * containing LOAD DATA; after that, the "str clause gives the line separator, INTO TABLE gives the
 * table name and FIELDS TERMINATED BY gives the field separator. After the separator line, a line
 * starting with "(" opens the column list, and each line up to one ending in ")" becomes a column
 * through readHead. Both parseCtl overloads run the same loop: the File one opens and closes its
 * own reader, and the BufferedReader one leaves closing to the caller.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.config.FieldConfig;
import com.obnera.bdp.common.config.FieldType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CtlParser {
    public CtlMsg parseCtl(File ctlFile) throws Exception {
        CtlMsg ctlMsg = new CtlMsg();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(ctlFile)));
            boolean loadFrag = false;
            boolean sepRead = false;
            boolean headerReadStart = false;
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Keywords are matched on the upper-cased, trimmed copy, but the table name, field
                // separator and column helpers get the original line and do their own case
                // handling.
                String tempLine = line.toUpperCase().trim();
                if (tempLine.contains("LOAD DATA")) {
                    loadFrag = true;
                }
                if (!loadFrag) {
                    continue;
                }
                if (tempLine.contains("\"STR")) {
                    getLineSep(tempLine, ctlMsg);
                }
                if (tempLine.contains("INTO TABLE")) {
                    ctlMsg.tableName = getLoadTable(line);
                }
                if (tempLine.contains("FIELDS TERMINATED BY")) {
                    getFieldSep(line, ctlMsg);
                    sepRead = true;
                }
                // Column lines are recognized only after the field separator line; headerReadStart
                // is true while inside the parenthesized list.
                if (sepRead) {
                    if (headerReadStart) {
                        // The line with the closing parenthesis ends the list, but it is still
                        // read as a column if it holds more than the bracket.
                        if (tempLine.endsWith(")")) {
                            headerReadStart = false;
                        }
                        if (tempLine.trim().length() > 1) {
                            readHead(line, ctlMsg);
                        }
                    } else {
                        // The opening line can carry the first column, as in (ID NUMBER,; a bare
                        // "(" adds nothing.
                        if (tempLine.startsWith("(")) {
                            headerReadStart = true;
                            if (tempLine.trim().length() > 1) {
                                readHead(line, ctlMsg);
                            }
                        }
                    }
                }
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ctlMsg;
    }

    /**
     * Same state machine as parseCtl(File), on a reader that the caller owns and closes.
     */
    public CtlMsg parseCtl(BufferedReader br) throws Exception {
        CtlMsg ctlMsg = new CtlMsg();
        boolean loadFrag = false;
        boolean sepRead = false;
        boolean headerReadStart = false;
        String line = null;
        while ((line = br.readLine()) != null) {
            String tempLine = line.toUpperCase().trim();
            if (tempLine.contains("LOAD DATA")) {
                loadFrag = true;
            }
            if (!loadFrag) {
                continue;
            }
            if (tempLine.contains("\"STR")) {
                getLineSep(tempLine, ctlMsg);
            }
            if (tempLine.contains("INTO TABLE")) {
                ctlMsg.tableName = getLoadTable(line);
            }
            if (tempLine.contains("FIELDS TERMINATED BY")) {
                getFieldSep(line, ctlMsg);
                sepRead = true;
            }
            if (sepRead) {
                if (headerReadStart) {
                    if (tempLine.endsWith(")")) {
                        headerReadStart = false;
                    }
                    if (tempLine.trim().length() > 1) {
                        readHead(line, ctlMsg);
                    }
                } else {
                    if (tempLine.startsWith("(")) {
                        headerReadStart = true;
                        if (tempLine.trim().length() > 1) {
                            readHead(line, ctlMsg);
                        }
                    }
                }
            }
        }
        return ctlMsg;
    }

    /**
     * Turns one column line into a FieldConfig. For example, NAME>ALIAS1,ALIAS2 CHAR(20), loses
     * its trailing comma and splits into NAME>ALIAS1,ALIAS2 and CHAR(20). That gives the ctl name
     * NAME, the other names ALIAS1 and ALIAS2, the type looked up for CHAR and a length of 20.
     */
    private void readHead(String line, CtlMsg ctlMsg) throws Exception {
        String tempLine = line.trim();
        if (tempLine.startsWith("(")) {
            tempLine = tempLine.substring(1).trim();
        }
        if (tempLine.endsWith(")")) {
            tempLine = tempLine.substring(0, tempLine.length() - 1);
        }
        if (tempLine.endsWith(",")) {
            tempLine = tempLine.substring(0, tempLine.length() - 1);
        }
        FieldConfig field = new FieldConfig();
        
        String[] fieldSs = tempLine.toUpperCase().split("[\\s\\p{Zs}\\t\\|]+");
        String[] nameS = fieldSs[0].split("[\\>\\s\\p{Zs}\\t\\|]+");
        field.setCtlName(nameS[0]);
        if (nameS.length > 1) {
            field.setOtherNames(nameS[1].split(","));
        }
        // A second token starting with a quote or a digit is not read as a type; such columns, and
        // columns with only a name, become STRING.
        if (fieldSs.length > 1 && !fieldSs[1].startsWith("\"") && !fieldSs[1].startsWith("'") && !fieldSs[1].matches("\\d+.*")) {
            String[] typeS = fieldSs[1].split("[\\(\\)\\s,\\n\\t]+");
            FieldType fieldType = FieldType.getFieldType(typeS[0]);
            field.setType(fieldType);
            if (typeS.length > 1) {
                field.setLength(Integer.parseInt(typeS[1]));
            }
        } else {
            field.setType(FieldType.STRING);
        }
        // Appending to both lists together keeps index i of heads and index i of fieldSchema on
        // the same column.
        ctlMsg.heads.add(field.getCtlName());
        ctlMsg.fieldSchema.add(field);
    }

    /**
     * Splits on whitespace and takes the token after a BY that has FIELDS two tokens before it,
     * ignoring case; fieldDel keeps the token in its original case.
     */
    private void getFieldSep(String line, CtlMsg ctlMsg) {
        String[] comands = line.split("\\s{1,}");
        for (int i = 0; i < comands.length; i++) {
            if (comands[i].equalsIgnoreCase("BY") && comands[i - 2].equalsIgnoreCase("FIELDS")) {
                String fieldSepStr = comands[i + 1].trim();
                ctlMsg.fieldDel = fieldSepStr;
                ctlMsg.fieldSep = parseString(ctlMsg.fieldDel);
                break;
            }
        }
    }

    /**
     * Returns the token after the first word TABLE, upper-cased; for example, into table orders_v2
     * gives ORDERS_V2.
     */
    private String getLoadTable(String line) {
        String table = null;
        String[] comands = line.split("\\s{1,}");
        for (int i = 0; i < comands.length; i++) {
            if (comands[i].equalsIgnoreCase("table")) {
                table = comands[i + 1].trim();
                break;
            }
        }
        return table.toUpperCase();
    }

    /**
     * Receives the upper-cased line and takes the token after "STR, without its last character
     * (the closing quote). For example, "STR X'0A'" gives X'0A'.
     */
    private void getLineSep(String line, CtlMsg ctlMsg) {
        String[] parts = line.split("\\s{1,}");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equalsIgnoreCase("\"str")) {
                ctlMsg.lineDel = parts[i + 1].substring(0, parts[i + 1].length() - 1);
                ctlMsg.lineSep = parseString(ctlMsg.lineDel);
            }
        }
    }

    /**
     * Only the X'..' hex form yields bytes. The first two characters and the last one are dropped,
     * and each pair of hex digits becomes one byte, so X'01FF' gives {0x01, (byte)0xFF} and an odd
     * trailing digit is ignored. Any other text returns null, which leaves the separator bytes
     * unset.
     */
    public static byte[] parseString(String text) {
        if (text.startsWith("X")) {
            text = text.substring(2, text.length() - 1).trim();
            byte[] b = new byte[text.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(text.substring(i * 2, (1 + i) * 2), 16);
            }
            return b;
        } else {
            return null;
        }
    }

    public static void main(String[] args) {
    }
}
