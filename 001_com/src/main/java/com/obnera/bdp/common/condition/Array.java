/*
 * A list of values tagged with a Value.TYPE, used for conditions that carry more than one value.
 * toString joins the elements with commas and no spaces, e.g. 1,2,3.
 */
package com.obnera.bdp.common.condition;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Array
 *
 * 但凡多值表达式都可以用集合表示
 */
public class Array<T> extends ArrayList<T> implements Comparable<Array<T>>{
	private static final long serialVersionUID = 8805185617076977107L;
	
	private Value.TYPE type;
	
	public Array(Value.TYPE type) {
    	super();
    	this.type = type;
    }

    public Array(Value.TYPE type, int initialCapacity) {
    	super(initialCapacity);
    	this.type = type;
    }

    /**
     * The varargs array sets the initial capacity, and the elements are added in their given
     * order.
     */
    public Array(Value.TYPE type, T... vals) {
        super(vals.length);
        this.type = type;
        for(T v : vals) add(v);
    }

    public Array(Value.TYPE type, Collection<T> vals) {
    	super(vals);
    	this.type = type;
    }
    
    public Value.TYPE getType() {
		return type;
	}

    @Override
    public int compareTo(Array<T> o) {
        // Always returns 0, so any two arrays compare as equal when sorted.
        return 0;
    }

    public String toString(){
		if (isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
        for(T val : this)
        	sb.append(val).append(",");
		// Drops the trailing comma; the empty check above ensures there is one to drop.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

}
