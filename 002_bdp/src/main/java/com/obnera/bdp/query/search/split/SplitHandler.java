package com.obnera.bdp.query.search.split;

/**
 * 分片座标处理器（负责分片的推进)
 */
public interface SplitHandler {
	/**
	 * next pointer
	 * @param splitSearchTask
	 * @param splitPointer
	 * @throws Exception
	 */
	public void nextSplit(SplitSearchTask splitSearchTask, SplitPointer splitPointer) throws Exception;
	/**
	 * complete pointer
	 * @param splitSearchTask
	 * @param splitPointer
	 * @throws Exception
	 */
    public void completeSplit(SplitSearchTask splitSearchTask, SplitPointer splitPointer) throws Exception;
}
