/*
 * Carries one request through the query layer. It starts with the command that arrived, and a
 * parser then fills in the raw message map, the parsed parameters, the search or statistics
 * conditions, and any exception caught while parsing. A session, a short-connection flag and a
 * responded flag are also held for later handling. Nothing is validated here: fields stay null or
 * false until they are set.
 */
package com.obnera.bdp.query.call;

import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.statistics.StatCondition;

import java.util.List;
import java.util.Map;

public class Call {
    
    private Command command;
    /**
     * When parsing fails, the exception is stored here and whatever fields were already set keep
     * their values.
     */
    private Exception exception; 
    
    private CallParam param;
    /**
     * One entry for a query command; for an add-task command, one entry per condition group in the
     * message.
     */
    private List<SearchCondition> searchs;
    /**
     * Set only for statistics tasks, which then carry no search list.
     */
    private StatCondition stat;
    
    private Map<String,Object> reqCmdData;
    
    private QuerySession session;
    
    /**
     * Set to true when the request arrived as encoded SQL rather than JSON conditions.
     */
    private boolean shortSocket;
    
    private boolean responsed;
    
    public Call(Command command){
        this.command = command;
    }

    /**
     * 数据命令
     */
    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * 查询参数
     */
    public CallParam getParam() {
        return param;
    }

    public void setParam(CallParam param) {
        this.param = param;
    }

    /**
     * 查询条件
     */
    public List<SearchCondition> getSearchs() {
        return searchs;
    }

    public void setSearchs(List<SearchCondition> searchs) {
        this.searchs = searchs;
    }

    /**
     * 统计条件
     */
    public StatCondition getStat() {
        return stat;
    }

    public void setStat(StatCondition stat) {
        this.stat = stat;
    }

    /**
     * 原始请求消息
     */
    public Map<String, Object> getReqCmdData() {
        return reqCmdData;
    }

    public void setReqCmdData(Map<String, Object> reqCmdData) {
        this.reqCmdData = reqCmdData;
    }

    public QuerySession getSession() {
        return session;
    }

    public void setSession(QuerySession session) {
        this.session = session;
    }

    /**
     * 是否短连接
     */
    public boolean isShortSocket() {
        return shortSocket;
    }

    public void setShortSocket(boolean shortSocket) {
        this.shortSocket = shortSocket;
    }

    public boolean isResponsed() {
        return responsed;
    }

    public void setResponsed(boolean responsed) {
        this.responsed = responsed;
    }
    
}
