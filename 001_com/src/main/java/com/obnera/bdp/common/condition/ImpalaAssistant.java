/*
 * Single shared instance, created at class load, that takes all of its conversion behaviour from
 * DBAssistant unchanged.
 */
package com.obnera.bdp.common.condition;

/**
 * Impala助手类，负责将条件中的原子条件Compare转换为Impala的Filter
 * 
 */
public class ImpalaAssistant extends DBAssistant{
    
    private static ImpalaAssistant instance = new ImpalaAssistant();

    /**
     * 只能在内部new，构造一个单例
     */
    private ImpalaAssistant() {
    }

    public static ImpalaAssistant getInstance() {
        return instance;
    }
}
