/*
 * Holds parameters parsed from a request header: query id, module id, task type, and a start and
 * limit pair. The JSON parser always sets start to -1 and has the task type derive limit from the
 * message's datanum field.
 */
package com.obnera.bdp.query.call;

public class CallParam {
    
	/**
	 * 任务id
	 */
    private String queryid;
    /**
     * 模块标识
     */
    private String moduleid;
    /**
     * 任务类型
     */
    private TaskType tasktype;
    /**
     * 分段
     */
    private int limit;
    /**
     * 分段
     */
    private int start;
    
    public String getQueryid(){
        return queryid;
    }
    
    public void setQueryid(String queryid){
        this.queryid = queryid;
    }
    
    public String getModuleid(){
        return moduleid;
    }
    
    public void setModuleid(String moduleid){
        this.moduleid = moduleid;
    }
    
    public TaskType getTasktype(){
        return tasktype;
    }

    public void setTasktype(TaskType tasktype){
        this.tasktype = tasktype;
    }
    
    public int getLimit(){
    	return limit;
    }
    
    public void setLimit(int limit){
    	this.limit = limit;
    }
    
    public int getStart(){
    	return start;
    }
    
    public void setStart(int start){
    	this.start = start;
    }

}
