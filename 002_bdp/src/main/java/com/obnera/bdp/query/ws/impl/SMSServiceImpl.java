/*
 * Exposes two JAX-WS operations that each take request XML and return response XML, even on
 * failure. Each one parses with its helper, runs WSQueryHandler.handleQuery and turns any
 * exception into a failed response. A second try block serialises the response and falls back to
 * the fixed errorXml if that step throws.
 */
package com.obnera.bdp.query.ws.impl;

import com.obnera.bdp.common.util.XmlUtil;
import com.obnera.bdp.query.exception.HandleException;
import com.obnera.bdp.query.ws.SMSService;
import com.obnera.bdp.query.ws.handle.WSQueryHandler;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Sp&P2p,服务提供实现类
 *
 */
@WebService(serviceName="SMSService", endpointInterface="com.obnera.bdp.query.ws.SMSService")   
public class SMSServiceImpl implements SMSService{
	private static final Logger log = Logger.getLogger(SMSServiceImpl.class);
	/**
	 * Used only when serialisation itself fails; it hard-codes result 1, which is
	 * WSConstant.FAILED.
	 */
	private static final String errorXml = "<?xml version=\"1.0\" encoding=\"gbk\"?>" + 
			"<root>" + 
			"<msdata>" + 
			"<result>1</result>" + 
			"<errorDesc>查询失败</errorDesc>" + 
			"</msdata>" + 
			"</root>";
	
	@Override
	public String getSPDetail(String requestXml) {
		SPResponse response = null;
		try{
			// Any exception from pretty-printing, such as on malformed input, lands in the generic
			// catch before parsing starts.
			log.debug(XmlUtil.getPrettyPrintXml(requestXml));
			SPRequest request = SPXmlHelper.toRequestObj(requestXml);
			response = WSQueryHandler.handleQuery(request);
			
			// A non-success result from the handler is only logged at debug level, and the
			// response is still serialised unchanged.
			if(response.getResult()!=WSConstant.SUCCESS) {
				log.debug(request.getQueryId()+"------>"+response.getErrorDesc());
			}
		}catch(HandleException e) {
			log.error(e.getMessage(), e);
			response = new SPResponse();
			response.setResult(WSConstant.FAILED);
			response.setErrorDesc(e.getMessage());
		}catch(Exception e) {
			log.error(e.getMessage(), e);
			response = new SPResponse();
			response.setResult(WSConstant.FAILED);
			response.setErrorDesc("查询失败");
		}
		
		// This is kept apart from the query try so that a throw from toResponseXml, such as on a
		// null row list, still yields a string.
		try{
			String respXml = SPXmlHelper.toResponseXml(response);
			return respXml;
		}catch(Exception e) {
			log.error(e.getMessage(), e);
			return errorXml;
		}
	}

	@Override
	public String getP2PDetail(String requestXml) {
		P2PResponse response = null;
		try{
			log.debug(XmlUtil.getPrettyPrintXml(requestXml));
			P2PRequest request = P2PXmlHelper.toRequestObj(requestXml);
			response = WSQueryHandler.handleQuery(request);
			
			if(response.getResult()!=WSConstant.SUCCESS) {
				log.debug(request.getQueryId()+"------>"+response.getErrorDesc());
			}
		}catch(HandleException e) {
			log.error(e.getMessage(), e);
			response = new P2PResponse();
			response.setResult(WSConstant.FAILED);
			response.setErrorDesc(e.getMessage());
		}catch(Exception e) {
			log.error(e.getMessage(), e);
			response = new P2PResponse();
			response.setResult(WSConstant.FAILED);
			response.setErrorDesc("查询失败");
		}
		
		try{
			String respXml = P2PXmlHelper.toResponseXml(response);
			return respXml;
		}catch(Exception e) {
			log.error(e.getMessage(), e);
			return errorXml;
		}
	}

}
