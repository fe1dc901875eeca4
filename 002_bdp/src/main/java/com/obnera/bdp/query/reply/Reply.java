package com.obnera.bdp.query.reply;

import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.search.SearchConditionWrapper;

import java.util.List;

/**
 * One batch of records for a query, handed from the producer to the reply thread.
 */
public class Reply {
	
	private String queryId;

	private Command responseCmd;
	
	private SearchConditionWrapper conditionWrapper;
	
	private List<DataRecord> recordLst;
	
	private boolean completed;
	
	public Reply(String queryId, Command responseCmd) {
		this.queryId = queryId;
		this.responseCmd = responseCmd;		
	}
	
	/**
	 * A completed reply only marks the end of the queue and stops ReplyTask's loop. Its other
	 * fields stay null, and it is never passed to exchange.
	 */
	public Reply(boolean completed) {
		this.completed=completed;
	}
	
	/**
	 * @return the queryId
	 */
	public String getQueryId() {
		return queryId;
	}

	/**
	 * @param queryId the queryId to set
	 */
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	/**
	 * @return the responseCmd
	 */
	public Command getResponseCmd() {
		return responseCmd;
	}

	/**
	 * @param responseCmd the responseCmd to set
	 */
	public void setResponseCmd(Command responseCmd) {
		this.responseCmd = responseCmd;
	}

	/**
	 * @return the conditionWrapper
	 */
	public SearchConditionWrapper getConditionWrapper() {
		return conditionWrapper;
	}

	/**
	 * @param conditionWrapper the conditionWrapper to set
	 */
	public void setConditionWrapper(SearchConditionWrapper conditionWrapper) {
		this.conditionWrapper = conditionWrapper;
	}

	/**
	 * @return the recordLst
	 */
	public List<DataRecord> getRecordLst() {
		return recordLst;
	}

	/**
	 * @param recordLst the recordLst to set
	 */
	public void setRecordLst(List<DataRecord> recordLst) {
		this.recordLst = recordLst;
	}

	/**
	 * @return the completed
	 */
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * @param completed the completed to set
	 */
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
}
