/*
 * Uses reflection to load statistics classes by name. startService calls a no-argument
 * startService, and each proxy instance passes its command, stream and Call to a process method on
 * a newly created object.
 */
package com.obnera.bdp.query.statistics;

import com.obnera.bdp.query.call.Call;

import java.io.OutputStream;
import java.lang.reflect.Method;

public class StatServiceProxy {
	private int cmd;
	private OutputStream out;
	private Call call;

	public static void startService() throws Exception {
		Class<?> classType = Class.forName("com.obnera.stat.StatService");
		Object stat = classType.newInstance();
		Method m = stat.getClass().getMethod("startService");
		m.invoke(stat);
	}
	
	public StatServiceProxy(int cmd, OutputStream out, Call call) {
		this.cmd = cmd;
		this.out = out;
		this.call = call;
	}



	public void process() throws Exception {
		Class<?> classType = Class.forName("com.obnera.stat.socket.SocketStatServiceProcess");
		Object stat = classType.newInstance();
		// The lookup asks for process(Integer, OutputStream, Call), and invoke autoboxes the int
		// cmd to match.
		Method m = stat.getClass().getMethod("process",Integer.class,OutputStream.class,Call.class);
		m.invoke(stat, cmd,out,call);
	}
}
