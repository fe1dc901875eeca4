/*
 * Hadoop Writable holding table descriptors grouped by control version and then by table code. It
 * writes the version count, then for each version its int v and the table count, then for each
 * table its code and the TableDescriptor's own fields. readFields rebuilds fresh HashMaps in that
 * order.
 */
package com.obnera.bdp.common.control;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.WritableComparable;

/**
 * 表描述上下文
 */
public class TableDescriptorContext implements WritableComparable<TableDescriptorContext>{
	private Map<CtlVersion, Map<String, TableDescriptor>> tabDescContext;
	
	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(tabDescContext.size());
		for (Map.Entry<CtlVersion, Map<String, TableDescriptor>> ctlVersionEntry : tabDescContext.entrySet()){
			// Only v is written, so on read each key is rebuilt from that int alone.
			output.writeInt(ctlVersionEntry.getKey().v);
			Map<String, TableDescriptor> tabDescMap = ctlVersionEntry.getValue();
			output.writeInt(tabDescMap.size());
			for (Map.Entry<String, TableDescriptor> tabDescEntry : tabDescMap.entrySet()){
				output.writeUTF(tabDescEntry.getKey());
				tabDescEntry.getValue().write(output);
			}
		}
	}

	@Override
	public void readFields(DataInput input) throws IOException {
		int ctlVersionSize = input.readInt();
		// Replaces any earlier map, so reading into a reused instance drops its previous contents.
		tabDescContext = new HashMap<CtlVersion, Map<String,TableDescriptor>>();
		for(int i = 0; i < ctlVersionSize; i++){
			CtlVersion ctlVersion = new CtlVersion(input.readInt());
			int tabSize = input.readInt();
			Map<String, TableDescriptor> tabDescMap = new HashMap<String, TableDescriptor>();
			for (int k = 0; k < tabSize; k++){
				String tabCode = input.readUTF();
				TableDescriptor tabDesc = new TableDescriptor();
				tabDesc.readFields(input);
				tabDescMap.put(tabCode, tabDesc);
			}
			
			tabDescContext.put(ctlVersion, tabDescMap);
		}
	}

	@Override
	public int compareTo(TableDescriptorContext o) {
		// Every pair of instances compares as equal.
		return 0;
	}

	public Map<CtlVersion, Map<String, TableDescriptor>> getTabDescContext() {
		return tabDescContext;
	}
	
	public void setTabDescContext(Map<CtlVersion, Map<String, TableDescriptor>> tabDescContext) {
		this.tabDescContext = tabDescContext;
	}
}
