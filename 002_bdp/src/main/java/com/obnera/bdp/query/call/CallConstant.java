/*
 * Holds lookup tables from the numeric string codes in request messages to comparison operators
 * and value types, plus field and code names those messages use. Both maps are filled once in the
 * static block and only read afterwards. An unknown code makes either getter return null.
 */
package com.obnera.bdp.query.call;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Value;

import java.util.HashMap;
import java.util.Map;

public class CallConstant {
    
    private static final Map<String,Compare.Logic> logicMap = new HashMap<String,Compare.Logic>();
    
    private static final Map<String,Value.TYPE> typeMap = new HashMap<String,Value.TYPE>();
    
    public static final String STARTTIME = "STARTTIME";
    public static final String ENDTIME = "ENDTIME";
    public static final String IMSI = "IMSI";
    public static final String MSISDN = "MSISDN";
    public static final String CELL_ID = "CELL_ID";
    
    /**
     * Codes 7 and 11 have no operator entry, so getLogic returns null for them; the JSON condition
     * builder turns 7 into 0 before lookup.
     */
    public static final String LOGIC_EQUAL = "0";
    public static final String LOGIC_IN = "7";
    public static final String LOGIC_OR = "11";
    public static final String LOGIC_LIKE = "97";
    
    static{
        logicMap.put("0", Compare.Logic.equal);
        logicMap.put("1", Compare.Logic.lessThan);
        logicMap.put("2", Compare.Logic.greaterThan);
        logicMap.put("3", Compare.Logic.lessEqual);
        logicMap.put("4", Compare.Logic.greaterEqual);
        logicMap.put("5", Compare.Logic.notEqual);
        logicMap.put("97", Compare.Logic.like);
        
        // Codes 2 and 3 both map to NUMBER and 4 and 5 both map to FLOAT; 6 has no entry, so
        // getType returns null for it.
        typeMap.put("0", Value.TYPE.DATE);
        typeMap.put("1", Value.TYPE.TEXT);
        typeMap.put("2", Value.TYPE.NUMBER);
        typeMap.put("3", Value.TYPE.NUMBER);
        typeMap.put("4", Value.TYPE.FLOAT);
        typeMap.put("5", Value.TYPE.FLOAT);
        typeMap.put("7", Value.TYPE.BOOL);
    }
    
    public static Compare.Logic getLogic(String code){
        return logicMap.get(code);
    }
    
    public static Value.TYPE getType(String code){
        return typeMap.get(code);
    }
    
}
