package com.obnera.bdp.common.model.mr;

import java.util.List;

/**
 * match() writes partition values by index into getPartitionColumnArr(), so that list must be
 * mutable and pre-sized.
 */
public interface OutputKey {
	List<String> getPartitionColumnArr();

	List<String> getAttachmentColumnArr();
	
}
