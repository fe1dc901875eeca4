/*
 * Supplies a context's construction inputs: counter capacity, classifier, saver and setter.
 */
package com.obnera.bdp.common.outputformat.reform;

public interface ReformContextConfig {
	
	//缺省为-1（不限制）,若大于0，则限制缓存的分区计数器数量
	public int getCapacity();
	
	public ContextClassifier getClassifier();

	public ReformContextSaver getSaver();
	
	public ReformContextSetter getSetter();

}
