/*
 * Picks the ReformOutputs implementation for a reform type: simple and segment use their
 * time-based variants when the context interval is positive, and tablet has a single one.
 */
package com.obnera.bdp.common.outputformat.reform;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReformOutputsFactory {

	private static final Log log = LogFactory.getLog(ReformOutputsFactory.class);

	@SuppressWarnings({ "rawtypes" })
	public static ReformOutputs create(ReformType type, ReformContext reformContext) {
		switch (type) {
		case simple:
			if (reformContext.getInterval() > 0) {
				return 	new SimpleTimeReformOutputs(reformContext);			
			} else {
				return 	new SimpleReformOutputs(reformContext);
			}				
		case segment:
			if(reformContext.getInterval() > 0) {
				return new SegmentTimeReformOutputs(reformContext);
			} else {
				return new SegmentReformOutputs(reformContext);
			}	
		case tablet:
			return new TabletReformOutputs(reformContext);	
		default:
			log.warn("未实现重组输出类型：" + type);
			// Callers get null for any other type.
			return null;
		}
	}
	
}
