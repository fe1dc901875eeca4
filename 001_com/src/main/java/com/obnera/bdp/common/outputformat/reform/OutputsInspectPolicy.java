/*
 * Strategy that gives writers an attribute class, refreshes it, and decides whether to close them.
 */
package com.obnera.bdp.common.outputformat.reform;

public interface OutputsInspectPolicy {

	public Class<? extends ReformRecordWriter.WriterAttr> getWriterAttrClass();

	public void update(ReformRecordWriter<?, ?> writer);

	public boolean inspect(ReformRecordWriter<?, ?> writer);

}
