/*
 * Lists the socket protocol's message types, each with a numeric code and a description, and sorts
 * them for dispatch. A static block indexes every constant by its code and builds two sets, one
 * tested by synchHandle and one by userQuery. The remaining predicates each compare against one or
 * two fixed constants.
 */
package com.obnera.bdp.query.handle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum Command {
	
	MSG_HEARTBEAT(1, "心跳包消息"),
	MSG_LOGIN(100, "登录id"),
	MSG_LOGIN_REP(101, "登录回复"),
	MSG_QUERY(102, "查询"),
	MSG_QUERY_REP(103, "查询回复"),
	MSG_QUERYSTOP(104, "停止查询"),
	MSG_QUERYSTOP_REP(105, "停止查询回复"),
	MSG_GETDATA(106, "获取数据"),
	MSG_GETDATA_REP(107, "获取数据回复"),
	MSG_DATACOUNT(108, "获取数据条数"),
	MSG_DATACOUNT_REP(109, "获取数据条数"),
	MSG_CLIENTCLOSE(200, "前台退出"),
	MSG_END(201, "后台数据发送完毕"),
	MSG_QUERYDEL(202, "删除任务"),
	MSG_QUERYDEL_REP(203, "删除任务回复"),
	MSG_ADDTASK(301, "添加任务"),
	MSG_ADDTASK_REP(302, "添加任务回复"),
	MSG_CANCELTASK(303, "取消任务"),
	MSG_CANCELTASK_REP(304, "取消任务回复"),
	MSG_DELTASK(305, "删除任务"),
	MSG_DELTASK_REP(306, "删除任务回复");

	public final Integer code;
	public final String desc;

	private Command(Integer code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	@Override
	public String toString() {
		// Shows the name with its code, for example MSG_QUERY(102).
		return this.name()+"("+this.code+")";
	}

	private static Map<Integer, Command> comMap = new HashMap<Integer, Command>();
	private static Set<Command> prioriryCmds;
	private static Set<Command> queryCmds;

	static{
		// Runs after all constants exist, so values() is complete. Every code is distinct, so no
		// map entry is overwritten.
		for(Command com : Command.values()) {
			comMap.put(com.code, com);
		}
		prioriryCmds = new HashSet<Command>(Arrays.asList(
				MSG_HEARTBEAT,
				MSG_LOGIN,
				MSG_QUERYSTOP,
				MSG_CLIENTCLOSE,
				MSG_QUERYDEL,
				MSG_CANCELTASK,
				MSG_DELTASK
		));
		queryCmds = new HashSet<Command>(Arrays.asList(
				MSG_QUERY,
				MSG_GETDATA,
				MSG_ADDTASK
		));
	}

	/**
	 * Returns null for a code with no constant, for example 110.
	 */
	public static Command get(Integer commandCode) {
		return comMap.get(commandCode);
	}

	public static boolean synchHandle(Command command) {
		return prioriryCmds.contains(command);
	}
	
	public static boolean userQuery(Command command) {
		return queryCmds.contains(command);
	}

	/**
	 * True only for MSG_QUERY and MSG_ADDTASK. This is the userQuery set without MSG_GETDATA.
	 */
	public static boolean conditionGet(Command command) {
		if(command == MSG_QUERY || command == MSG_ADDTASK) {
			return true;
		}
		return false;
	}

	public static boolean heartbeat(Command command) {
		if(command == MSG_HEARTBEAT) {
			return true;
		}
		return false;
	}

	public static boolean login(Command command) {
		if(command == MSG_LOGIN) {
			return true;
		}
		return false;
	}
	
	public static boolean logout(Command command) {
		if(command == MSG_CLIENTCLOSE) {
			return true;
		}
		return false;
	}
	
	public static boolean del(Command command) {
		if(command == MSG_DELTASK) {
			return true;
		}
		return false;
	}
}
