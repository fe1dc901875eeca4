/*
 * Abstract query offset that tracks search progress over splits: a current split pointer, the
 * lists of split pointers and split cursors, and the completed flag that the offset interface
 * requires. The accessors only read and write these fields, and subclasses supply the rest.
 */
package com.obnera.bdp.query.search;

import com.obnera.bdp.query.search.split.SplitCursor;
import com.obnera.bdp.query.search.split.SplitPointer;

import java.util.List;

public abstract class ConcurrentQueryOffset implements QueryOffset {
	
	private SplitPointer pointer;
	private List<SplitPointer> pointerArr;
	private List<SplitCursor> cursorArr;
	/**
	 * Returned by getCompleted and set by setCompleted; it stays false until something sets it.
	 */
	private boolean completed;
	
	public SplitPointer getPointer() {
		return pointer;
	}
	public void setPointer(SplitPointer pointer) {
		this.pointer = pointer;
	}
	public List<SplitPointer> getPointerArr() {
		return pointerArr;
	}
	public void setPointerArr(List<SplitPointer> pointerArr) {
		this.pointerArr = pointerArr;
	}
	public List<SplitCursor> getCursorArr() {
		return cursorArr;
	}
	public void setCursorArr(List<SplitCursor> cursorArr) {
		this.cursorArr = cursorArr;
	}
	@Override
	public boolean getCompleted() {
		return completed;
	}
	@Override
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
