/*
 * One split task of a parallel Solr search, covering a single table group and time period. It
 * builds a Solr query string from the group's condition plus end-time and domain filters. It then
 * pages through results with SolrSearchProcessor.search until the overall limit is reached or the
 * handler stops it. On a stop it returns a cursor so the split can resume at the exact document.
 * The coordinator is told on start and always told on completion.
 */
package com.obnera.bdp.query.solr;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.common.condition.Condition;
import com.obnera.bdp.common.condition.ICompare;
import com.obnera.bdp.common.condition.SolrAssistant;
import com.obnera.bdp.common.condition.Value;
import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.common.control.TimeScope;
import com.obnera.bdp.query.condition.assistant.CompareBuilder;
import com.obnera.bdp.query.model.QueryResultState;
import com.obnera.bdp.query.model.ResultProgress;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.search.split.SplitPointer;
import com.obnera.bdp.query.search.split.SplitSearchTask;
import com.obnera.bdp.query.search.split.SplitTaskCoordinator;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Fields are package-private and set once per task; splitCursor is null for a fresh split and
 * holds the resume offset otherwise.
 */
public class SolrShardSearchTask extends SplitSearchTask {
    
    private static final Logger log = Logger.getLogger(SolrShardSearchTask.class);
    SolrSearchProcessor searchProcessor;
    SplitTaskCoordinator taskCoordinator;
    ResultProgress queryProgress;
    TabQueryGroup tabGroup;
    TimeScope timeScope;
    SCollectionSplitCursor splitCursor;
    
    public SolrShardSearchTask(SplitPointer splitPointer, SolrSearchProcessor searchProcessor,
    		SplitTaskCoordinator taskCoordinator, ResultProgress queryProgress, TabQueryGroup tabGroup,
    		TimeScope timeScope, SCollectionSplitCursor splitCursor) {
    	super(splitPointer, searchProcessor.recordHandler);
        this.searchProcessor = searchProcessor;
        this.taskCoordinator = taskCoordinator;
        this.queryProgress = queryProgress;
        this.tabGroup = tabGroup;
        this.timeScope = timeScope;
        this.splitCursor = splitCursor;
    }
    
    @Override
    public TaskResult call() throws Exception {
    	SCollectionPool scollectionPool = SCollectionPool.getInstance();
        try {
        	// Registers the split as running; the finally block always pairs it with completeTask.
        	taskCoordinator.incrementSplit();
        	if (splitCursor != null) {
        		log.debug(splitPointer+" splitStart:"+splitCursor.start);
        	}
	    	
	    	SolrCondition solrCondition = (SolrCondition) searchProcessor.recordHandler.conditionWrapper;
	        List<CtlMsg> tabGroupMsg = tabGroup.getTabGroupMsg();
	    	String scollectionName = solrCondition.getCollectionType().getCollection(
	    			tabGroupMsg.get(0).tableCode, timeScope.getScope().getFirst());
	    	SCollection scollection = scollectionPool.getSCollection(scollectionName);
	    	
	    	BizDomain tabDomain = tabGroup.getTabDomain();
			// The group query is cloned so the filters added below do not change the shared tab
			// group.
			ICompare condition = tabGroup.getTabGroupQuery().clone();
			Condition conditionCollection = condition instanceof Condition ?
					(Condition) condition : new Condition(new ICompare[] {condition});
			// Adds an endtime_l compare built from the scope's first and second values.
			conditionCollection.add(CompareBuilder.buildCompare(SolrAssistant.SolrSysField.endtime_l.name(),
					Value.TYPE.NUMBER, String.valueOf(timeScope.getScope().getFirst()),
					String.valueOf(timeScope.getScope().getSecond()), Compare.Logic.equal));
			// Matches syscomplex_s values that start with the domain code and an underscore, the
			// same layout the processor splits to get the table code.
			conditionCollection.add(CompareBuilder.buildCompare(SolrAssistant.SolrSysField.syscomplex_s.name(),
					Value.TYPE.TEXT, new StringBuilder(String.valueOf(tabDomain.getCode())).
					append("_*").toString(), Compare.Logic.like));
			String ql = conditionCollection.toSolrQuery(null);
			log.debug(new StringBuilder(String.valueOf(taskCoordinator.queryId)).append("------>").append(ql).toString());
	    	
	    	int regionStart = splitCursor != null ? splitCursor.start : 0;
	    	// The rows still wanted, shared across tasks through queryProgress. With a limit of
	    	// 100 and 40 accumulated, 60 remain.
	    	int regionLimit = solrCondition.getLimit() - queryProgress.getAccumulateCount();
	    	while (regionLimit > 0) {
	    		QueryResultState resultState = searchProcessor.search(scollection, tabGroup,
	        			queryProgress, splitPointer, timeScope, ql, regionStart, regionLimit+1);
	    		if (resultState.docSize == -1) {
	    			// The cursor points at the refused document, regionStart plus the documents
	    			// already consumed.
	    			taskResult = new TaskResult(splitPointer, new SCollectionSplitCursor(regionStart+resultState.docOffset));
	    			return taskResult;
	    		}
	    		// Fewer rows than requested plus one means the results are exhausted.
	    		if (resultState.docSize <= regionLimit) {
	    			break;
	    		}
	    		// Skips past all rows fetched, including the extra one, which was also handed to
	    		// the handler.
	    		regionStart = regionStart + regionLimit + 1;
	    		regionLimit = solrCondition.getLimit() - queryProgress.getAccumulateCount();
	    	}
	    	taskResult = new TaskResult(splitPointer, null);
        	return taskResult;
        } catch (Exception e) {
        	// Errors are logged only while the coordinator's error count stays below 2, but every
        	// error is rethrown.
        	if (taskCoordinator.incrementError() < 2) {
        		log.error(e.getMessage(), e);
        	}
            throw e;
        } finally {
        	// completeTask failures are logged and not rethrown, so they cannot mask the task's
        	// own result or error.
        	scollectionPool.close();
        	try {
        		taskCoordinator.completeTask(this);
        	} catch (Exception e) {
				log.error(queryProgress.getQueryId()+":"+e.getMessage(), e);
			}
        }
    }
    
}
