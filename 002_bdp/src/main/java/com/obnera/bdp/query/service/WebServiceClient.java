/*
 * Command-line test for the SMS query web service: it builds a JAX-WS proxy, sends one XML detail
 * request whose prolog declares GBK, and prints the raw reply, an indented copy and the elapsed
 * milliseconds.
 */
package com.obnera.bdp.query.service;

import com.obnera.bdp.common.util.XmlUtil;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.ws.SMSService;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.apache.log4j.Logger;

public class WebServiceClient {
    
	private static Logger log = Logger.getLogger(WebServiceClient.class);

	public static void main(String[] args) {
		
		try{
			long beginTime = System.currentTimeMillis();
			// The service is built from the WSDL at the address the service publishes
			// (query.ws.address, query.ws.port), fetched while the proxy is created.
			URL url = new URL("http://"+QueryConstant.WS_ADDRESS+":"+QueryConstant.WS_PORT+"/smsQuery?wsdl");
			// The namespace and local name must match the target namespace and service name
			// declared in the WSDL, or Service.create fails with a WebServiceException.
			QName qname = new QName("http://impl.ws.query.bdp.obnera.com/","SMSService");
			Service service = Service.create(url,qname);
			SMSService endPoint = service.getPort(SMSService.class);
			
			String request = "<?xml version=\"1.0\" encoding=\"gbk\"?><root><data>" +
					"<queryId>xxxxxxxxxxxxxxxx3</queryId>" +
					"<SPNumber></SPNumber>" +
					"<UserNumber>13900000000</UserNumber>" +
					"<Firm>3</Firm>" +
					"<startTime>2017-03-15 00:00:00</startTime>" +
					"<endTime>2017-03-28 23:59:59</endTime>" +
					"<pageLimit>10</pageLimit>" +
					"<pageNum>1</pageNum>" +
					"</data></root>";
			String resResult = endPoint.getSPDetail(request);
						
			System.out.println(resResult);
			System.out.println(XmlUtil.getPrettyPrintXml(resResult));
			System.out.println("*********time:"+(System.currentTimeMillis()-beginTime)+"ms");
		}catch(Exception e){
			// Any failure, including an unreachable service, is logged and not rethrown.
			log.error(e.getMessage(), e);
		} 
	}

}
