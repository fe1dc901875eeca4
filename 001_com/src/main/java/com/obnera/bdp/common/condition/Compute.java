package com.obnera.bdp.common.condition;

/**
 * 计算Compute操作，包括表达式计算转换或字段转换等
 */
public class Compute {
}
