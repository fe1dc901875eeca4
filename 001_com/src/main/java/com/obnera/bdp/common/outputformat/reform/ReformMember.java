/*
 * Base for one output target. It carries its partition and the writer attribute that inspection
 * policies read, and subclasses name the file.
 */
package com.obnera.bdp.common.outputformat.reform;

public abstract class ReformMember  {

	protected ReformPartition partition;
	
	protected ReformRecordWriter.WriterAttr writerAttr;
	//给实现者预留接口修改partition
	public ReformPartition getPartition() {
		return partition;
	}

	protected void setPartition(ReformPartition partition) {
		this.partition = partition;
	}

	public ReformRecordWriter.WriterAttr getWriterAttr() {
		return writerAttr;
	}

	protected void setWriterAttr(ReformRecordWriter.WriterAttr writerAttr) {
		this.writerAttr = writerAttr;
	}


	public abstract String getFile();

}
