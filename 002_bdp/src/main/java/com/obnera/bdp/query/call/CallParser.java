/*
 * Turns a raw message received with a command into a Call.
 */
package com.obnera.bdp.query.call;

import com.obnera.bdp.query.handle.Command;

public interface CallParser {
	
	/**
	 * 解析协议
	 */
    public Call parseCall(Command command,String msg) throws Exception;

}
