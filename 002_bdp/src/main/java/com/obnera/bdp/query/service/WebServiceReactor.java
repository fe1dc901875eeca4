/*
 * Publishes the SMS query service as a JAX-WS endpoint from a background thread. The single
 * private instance is the Runnable; startup runs it on a new thread, which publishes at the
 * configured address and port under /smsQuery, or does nothing when no address is configured.
 */
package com.obnera.bdp.query.service;

import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.ws.impl.SMSServiceImpl;

import javax.xml.ws.Endpoint;

import org.apache.log4j.Logger;

public class WebServiceReactor implements Runnable {
	
	private static final Logger log = Logger.getLogger(WebServiceReactor.class);
	
	private static final WebServiceReactor instance = new WebServiceReactor();
	
	private WebServiceReactor(){
		// forbidden new instance
	}
	
	private static WebServiceReactor getInstance() {
		return instance;
	}

	@Override
	public void run() {
		try{
            if(QueryConstant.WS_ADDRESS == null){
                return;
            }
            String wsBindAddr = "http://"+QueryConstant.WS_ADDRESS+":"+QueryConstant.WS_PORT+"/smsQuery";
            Endpoint.publish(wsBindAddr, new SMSServiceImpl());
            log.info(wsBindAddr);
		}catch(Exception e){
			// Publishing errors, such as a port already in use, are logged and not rethrown.
			log.error("WebService服务异常", e);
		}
	}
	
	public static void startup() {
		new Thread(getInstance()).start();
	}

	public static void main(String[] args) {
		startup();
	}
}
