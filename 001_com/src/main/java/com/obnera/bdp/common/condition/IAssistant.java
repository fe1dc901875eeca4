package com.obnera.bdp.common.condition;

import com.obnera.bdp.common.condition.Compare.Logic;

/**
 * 过滤器助手接口（条件原子级别），负责将条件中的原子条件转换成存储层的过滤器或者查询器
 * 不管如何转换，原子条件（Compare）都必须被解析成存储层支持表达形式，所以这里有三个基本的接口
 * 
 */
public interface IAssistant<FIELD, COMPONENT> {

    /**
     * 把原子条件转换成查询器
     * 
     * @param scope 查询范围
     * @param icompare 原子条件
     */
    COMPONENT toOccurComponent(QueryScope scope, ICompare icompare);

    /**
     * 获取字段在存储层中的表示
     * 
     * @param scope
     * @param left 字段名
     */
    FIELD getField(QueryScope scope, String left);

    /**
     * 转换单个操作表达式的，条件中 过滤对象与值的 关系为单个操作，如 > = < 等，返回结果为一个过滤器
     * 
     * @param field
     * @param value
     * @param logic
     */
    COMPONENT toSingleOccur(FIELD field, Value<?> value, Logic logic);

    /**
     * 针对多值操作条件转换器，条件中过滤对象和值的关系为多值，如in notin等，返回结果为一个或多个过滤器的集合
     * 
     * @param field
     * @param array
     * @param logic
     */
    COMPONENT toMultipleOccur(FIELD field, Array<?> array, Logic logic);

    /**
     * 针对范围操作条件转换器，条件中过滤对象和值的关系为大于某个值小于另一个值，两个值划定一个范围，如!between
     * between，返回结果为一个或多个过滤器的集合
     * 
     * @param field
     * @param array
     * @param logic
     */
    COMPONENT toRangeOccur(FIELD field, Array<?> array, Logic logic);
}
