/*
 * Holds a capacity and optional classifier, saver and setter for a reform context.
 */
package com.obnera.bdp.common.outputformat.reform;

public class SimpleContextConfig implements ReformContextConfig {
	
	private int capacity;
	private ContextClassifier classifier = null;
	private ReformContextSaver saver = null;
	private ReformContextSetter setter = null;

	/**
	 * Leaves the classifier, saver and setter null, so callers of their getters must handle null.
	 */
	public SimpleContextConfig(int capacity) {
		this.capacity = capacity;
	}
	
	public SimpleContextConfig(int capacity, ContextClassifier classifier, ReformContextSaver saver, ReformContextSetter setter) {
		this.capacity = capacity;
		this.classifier = classifier;
		this.saver = saver;
		this.setter = setter;
	}

	@Override
	public int getCapacity() {
		return capacity;
	}

	@Override
	public ContextClassifier getClassifier() {
		return classifier;
	}

	@Override
	public ReformContextSaver getSaver() {
		return saver;
	}
	
	@Override
	public ReformContextSetter getSetter() {
		return setter;
	}

}
