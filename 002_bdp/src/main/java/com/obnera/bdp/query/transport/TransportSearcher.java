/*
 * An ISearcher that sends its condition's request data as a query frame over the session's socket
 * through TransportSender. terminate sends a client-close frame and then shuts that connection
 * down.
 */
package com.obnera.bdp.query.transport;

import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.QueryResult;
import com.obnera.bdp.query.search.ISearcher;
import com.obnera.bdp.query.search.SearchConditionWrapper;

import org.apache.log4j.Logger;

public class TransportSearcher implements ISearcher<QueryResult<DataRecord>>{
	
	private static final Logger log = Logger.getLogger(TransportSearcher.class);
	
	private TransportCondition transCondition;
	
	
	public TransportSearcher(TransportCondition transCondition) {
		this.transCondition = transCondition;
	}

	/**
	 * Only writes the query frame and returns null. This method does not read any response.
	 */
	@Override
	public QueryResult<DataRecord> perform(QuerySession session,int searchPosition) throws Exception {
		// call TransportSender
		TransportSender.getInstance().submitQuery(transCondition.getReqCmdData(), session.getSconnection());
		
		return null;
	}
	
	@Override
	public void terminate(QuerySession session,int searchPosition) throws Exception {
		if (session != null && session.getSconnection() != null) {
			QuerySession.SocketConnection sconnection = session.getSconnection();
			try {
				TransportSender.getInstance().submitTerminate(transCondition.getReqCmdData(),sconnection);
				// Runs after the close frame is sent. If sending or closing the streams throws,
				// the finally block still closes the socket.
				sconnection.getOut().close();
				sconnection.getIn().close();
				log.info("submit querystop");
				
			} finally {
				// Always runs, so the socket is closed even when an earlier step failed.
				sconnection.getSocekt().close();
			}
			
		}
		
	}

	@Override
	public SearchConditionWrapper getConditionWrapper() {
		return transCondition;
	}
	
}
