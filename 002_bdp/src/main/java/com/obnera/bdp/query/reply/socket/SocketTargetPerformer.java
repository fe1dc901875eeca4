/*
 * Turns data records into rows of strings and sends them through a SocketReplySender. exchange
 * buffers records and sends a batch each time replyBatchSize is reached, and finish sends whatever
 * is left. reply builds the outgoing map from the request's command data plus a data list of rows.
 * Column order comes from the query's fieldnames or, when none were given, from the header for the
 * record's table code and version.
 */
package com.obnera.bdp.query.reply.socket;

import com.obnera.bdp.common.control.CtlVersion;
import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.common.VersionSwitcher;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.reply.Reply;
import com.obnera.bdp.query.reply.cache.TargetPerformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SocketTargetPerformer implements TargetPerformer {
	private static final Logger log = Logger.getLogger(SocketTargetPerformer.class);
	
	protected SocketReplySender replySender;
	private List<DataRecord> recordReturn = new ArrayList<DataRecord>();
	
	/**
	 * These hold the table code and version whose header is in use. They persist across batches,
	 * so the header is fetched again only when they change.
	 */
	private String tabCode;
	private String version;
	/**
	 * Total records seen; it is not reset when a batch is sent.
	 */
	private int count;
	private Reply reply;

	public SocketTargetPerformer(SocketReplySender replySender) {
		this.replySender = replySender;
	}



	@Override
	public int exchange(Call call, Reply reply, DataRecord record) throws Exception {
		this.reply = reply;
		recordReturn.add(record);
		count ++;
		// Example with a batch size of 100: the 100th record sends rows 1 to 100 and clears the
		// list, and a 250-record query ends with a 50-row send from finish.
		if(recordReturn.size() >= QueryConstant.replyBatchSize){
			reply(call, reply, recordReturn);
			recordReturn.clear();
		}
		
		return count;
	}
	@Override
	public void finish(Call call) throws Exception {
		if(!recordReturn.isEmpty()){
			reply(call, reply, recordReturn);
		}
	}
	
	protected void reply(Call call, Reply reply, List<DataRecord> records) throws Exception {
		List<String[]> displayLst = buildReplyDataItem(reply, records);
		if (displayLst.isEmpty()) {
			log.warn(reply.getQueryId() + "------>reply empty");
			return;
		}
		
		Map<String, Object> replyData = new HashMap<String, Object>(reply.getConditionWrapper().getReqCmdData());
		replyData.put("data", displayLst);
		replySender.response(reply.getResponseCmd(), replyData);
	}
	
	private List<String[]> buildReplyDataItem(Reply reply, List<DataRecord> records) throws Exception {
		List<String[]> displayLst = new ArrayList<String[]>();
		List<String> fieldnames = reply.getConditionWrapper().getSearchCondition().getFieldnames();
		List<String> fields = (fieldnames!=null)? fieldnames : null;
		String value = null;
		for(DataRecord record : records){
			// 未指定字段时，按表编码和版本取表头
			if(fieldnames==null && (fields==null || !record.getTabcode().equals(tabCode) || !record.getVersion().equals(version))){
				tabCode = record.getTabcode();
				version = record.getVersion();
				CtlVersion ctlVersion = VersionSwitcher.getCtlVersion(version);
				fields = ctlVersion.getCtlMsg(tabCode).heads;
			}
			
			Map<String, String> recordMap = record.getRecordMap();
			String[] line = new String[fields.size()];
			
			for (int i=0; i<fields.size(); i++) {
				String field = fields.get(i);
				// A field missing from the record becomes an empty string, so each row stays as
				// long as the header.
				line[i] = (value = recordMap.get(field)) != null ? value : "";
			}
			displayLst.add(line);
		}
		return displayLst;
	}

}
