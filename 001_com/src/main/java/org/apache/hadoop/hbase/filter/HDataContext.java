/*
 * Exposes a map of parsed cell fields to JEXL expressions and to filters, which read a field as
 * text, as its stored bytes, or as bytes re-encoded by its declared type. The map can be swapped
 * with setDataMap, and every lookup reads whichever map was set last, so all holders of this
 * context see the same fields.
 */
package org.apache.hadoop.hbase.filter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

public class HDataContext implements JexlContext {
    static final Log log = LogFactory.getLog(HDataContext.class);
    protected Map<String, HCellField> map;
    private String empty = "";
    public HDataContext(Map<String, HCellField> vars) {
        // A null argument gives an empty map, so lookups work before any data is set.
        map = vars != null ? vars : new HashMap<String, HCellField>();
    }

    public HDataContext() {
        this(null);
    }

    public void setDataMap(Map<String, HCellField> map) {
        this.map = map;
    }

    public boolean has(String name) {
        return map.containsKey(name);
    }

    public Object get(String name) {
        HCellField v = map.get(name);
        if(v != null){
            // Decodes with the platform default charset; an absent field reads as an empty string,
            // not null.
            return new String(v.getValue());
        }else{
            return empty;
        }
    }
    public byte[] getStringBytes(String name) {
        HCellField v = map.get(name);
        if(v != null){
            return v.getValue();
        }else{
            // Unlike get, an absent field yields null here; callers use that null to detect a
            // missing column.
            return null;
        }
    }
    public byte[] getBytes(String name) {
        HCellField v = map.get(name);
        if(v != null){
            // Numeric types are parsed from their text and re-encoded with Bytes.toBytes as an
            // 8-byte long or double, e.g. text "42" becomes the long 42. Text that does not parse
            // throws NumberFormatException. Other types return the stored bytes unchanged.
            switch (v.getType()) {
            case NUMBER:
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                return Bytes.toBytes(Long.parseLong((new String(v.getValue()))));
            case FLOAT:
            case DOUBLE:
                return Bytes.toBytes(Double.parseDouble((new String(v.getValue()))));
            default:
                return v.getValue();
            }
        }else{
            return null;
        }
    }

    public void set(String name, Object value) {
        // The value must be an HCellField; any other type throws ClassCastException.
        map.put(name, (HCellField) value);
    }

    @Override
    public String toString() {
        Iterator<Map.Entry<String, HCellField>> i = map.entrySet().iterator();
        if (!i.hasNext())
            return "{}";
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
            Map.Entry<String, HCellField> e = i.next();
            String key = e.getKey();
            HCellField value = e.getValue();
            sb.append(key);
            sb.append('=');
            sb.append((value != null) ? new String(value.getValue()) : "null");
            if (!i.hasNext())
                return sb.append('}').toString();
            sb.append(',').append(' ');
        }
    }
}
