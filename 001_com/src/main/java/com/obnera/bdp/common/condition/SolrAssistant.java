/*
 * Builds Solr query strings from atomic Compare conditions through one shared instance.
 * toOccurComponent maps the field name with getField, then dispatches on the compare's scene to
 * the single, multiple or range builder; an unknown scene is treated as single. Values are escaped
 * with SolrJ's ClientUtils.escapeQueryChars, and like values keep their wildcards through
 * escapeLike. Two static tables, filled once at class load, drive the field mapping: numeric type
 * codes to SolrFieldType, and the set of system field names.
 */
package com.obnera.bdp.common.condition;

import com.obnera.bdp.common.condition.Compare.Logic;
import com.obnera.bdp.common.util.GMTConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Solr助手类，负责将条件中的原子条件Compare转换为Solr的查询语句
 * 
 */
public class SolrAssistant implements IAssistant<String, String> {

    private static SolrAssistant instance = new SolrAssistant();

    /**
     * 只能在内部new，构造一个单例
     */
    private SolrAssistant() {}

    public static SolrAssistant getInstance() {
        return instance;
    }
    
    public static enum SolrFieldType {
        STRING(1,"_s"), INT(2,"_i"), LONG(3,"_l"), DATE(4,"_tdt"), TEXT(5,"_t"),
        STR_T(10,"_st"), TXT_T(11,"_tt")
        ,STR_N(12,"_st"),TXT_N(13,"_tt");
        
        public final int type;
        public final String suffix;
        SolrFieldType(int type,String suffix){
            this.type = type;
            this.suffix = suffix;
        }
    }
    
    public static enum SolrSysField {
        id,
        endtime_l,
        syscomplex_s,
        rowkey_st,
        tabcomplex_st
    }
    
    public static enum SolrXdrField {
    }
    
    private static final Map<String,SolrFieldType> typeMap = new HashMap<String,SolrFieldType>();
    
    private static final Set<String> sysFieldSet = new HashSet<String>();
    
    static{
        // typeMap is keyed by each numeric code as a string, so key '1' is STRING. STR_T and STR_N
        // share the suffix '_st', and TXT_T and TXT_N share '_tt'.
        for(SolrFieldType type : SolrFieldType.values()){
            typeMap.put(String.valueOf(type.type), type);
        }
        for(SolrSysField sysField : SolrSysField.values()){
            sysFieldSet.add(sysField.name());
        }
    }
    
    @Override
    public String toOccurComponent(QueryScope scope, ICompare icompare) {
        Compare compare = (Compare) icompare;
        String field = this.getField(scope, compare.left.getName());

        switch (compare.getScene()) {
        case single:
            return this.toSingleOccur(field, (Value) compare.right, compare.getLogic());
        case multiple:
            return this.toMultipleOccur(field, (Array) ((ValueArray) compare.right).getValue(), compare.getLogic());
        case range:
            return this.toRangeOccur(field, (Array) ((ValueArray) compare.right).getValue(), compare.getLogic());
        default:
            return this.toSingleOccur(field, (Value) compare.right, compare.getLogic());
        }
    }
    
    /**
     * 获取某列字段信息（单字段）
     * @param scope
     * @param left 字段名
     */
    @Override
    public String getField(QueryScope scope,String left) {
        // System field names such as rowkey_st are returned unchanged. Every other name gets the
        // suffix of code '1', so 'name' becomes 'name_s'.
        if(sysFieldSet.contains(left)){
            return left;
        }
        SolrFieldType solrType = typeMap.get("1");
        return solrType!=null?left+solrType.suffix:left;  //为字段添加_s后缀
    }
    
    public List<Pair<String,String>> getFieldPairs(QueryScope scope,List<String> fields){
        List<Pair<String,String>> fieldPairs = new ArrayList<Pair<String,String>>();
        for(String fieldname:fields){
            fieldPairs.add(new Pair<String,String>(fieldname,getField(scope,fieldname)));
        }
        return fieldPairs;
    }
    
    private String escape(String chars){
        return ClientUtils.escapeQueryChars(chars);
    }
    
    /**
     * 连续的*或?统一作为通配符*，其余字符按Solr规则转义
     * @param chars
     */
    private String escapeLike(String chars){
        // Each run of '*' or '?' is first turned into '%', which escapeQueryChars leaves alone,
        // and after escaping each '%' becomes '*' again. For example 'a:b*?' becomes 'a:b%', then
        // 'a\:b%', then 'a\:b*', so the wildcard stays live while the colon is escaped.
        return escape(chars.toString().replaceAll("[*?]+", "%")).replace("%", "*");
    }

    @Override
    public String toSingleOccur(String field, Value<?> value, Logic logic) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(field);
        buffer.append(":");
        // Only like changes the output; every other logic yields the same field:value term.
        if(logic==Logic.like){
            buffer.append(escapeLike(value.toString()));
        }else{
            buffer.append(escape(value.toString()));
        }
        return buffer.toString();
    }

    @Override
    public String toMultipleOccur(String field, Array<?> array, Logic logic) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(field);
        buffer.append(":(");
        for(Object value:array){
            if(logic==Logic.like){
                buffer.append(escapeLike(value.toString()));
            }else{
                buffer.append(escape(value.toString()));
            }
            buffer.append(" ");
        }
        // Removes the trailing space left by the loop, giving 'field:(a b c)'. With an empty array
        // it removes the '(' instead.
        buffer.delete(buffer.length()-1, buffer.length());
        buffer.append(")");
        return buffer.toString();
    }

    @Override
    public String toRangeOccur(String field, Array<?> array, Logic logic) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(field);
        buffer.append(":[");
        // Elements 0 and 1 are written as an inclusive Solr range. For DATE arrays each bound is
        // parsed as a long and formatted by GMTConverter.getGMT; bounds of other types are only
        // escaped. The logic argument is not consulted.
        if(array.getType() == Value.TYPE.DATE){
            GMTConverter converter = new GMTConverter();
            buffer.append(converter.getGMT(Long.parseLong(array.get(0).toString())));
            buffer.append(" TO ");
            buffer.append(converter.getGMT(Long.parseLong(array.get(1).toString())));
        }else{
            buffer.append(escape(array.get(0).toString()));
            buffer.append(" TO ");
            buffer.append(escape(array.get(1).toString()));
        }
        buffer.append("]");
        return buffer.toString();
    }
    
    /**
     * Prints the escapeLike result for a sample string to standard output.
     */
    public static void main(String [] args){
        String s = "http://szextshort.weixinc.qq.com/cgi-bin/micromsg-bin/mmsnssync*?";
        String e = getInstance().escapeLike(s);
        System.out.println(e);
    }
}
