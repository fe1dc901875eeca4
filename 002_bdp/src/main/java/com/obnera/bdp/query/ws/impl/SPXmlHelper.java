/*
 * Converts between the SP web-service XML and SPRequest or SPResponse. Request parsing is the same
 * as P2PXmlHelper's: it reads the children of <data> and applies the same paging defaults. The
 * response builder writes psBillsList and psBill elements instead of pointBillsList and pointBill,
 * and it serialises through a dom4j XMLWriter. SMSServiceImpl.getSPDetail calls toRequestObj, then
 * WSQueryHandler.handleQuery, then toResponseXml.
 */
package com.obnera.bdp.query.ws.impl;

import com.obnera.bdp.query.domain.TableDomain;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.solr.SolrRecordGenerator;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Sp&P2p解析xml报文
 *
 */
public class SPXmlHelper {

	/**
	 * A root element without a <data> child leaves dataEle null, so the first elementTextTrim call
	 * throws NullPointerException to the caller.
	 */
	public static SPRequest toRequestObj(String requestXml) throws Exception{
		SPRequest request = new SPRequest();
		SAXReader reader = new SAXReader();
		// 禁止加载外部实体和外部DTD
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Any parse error in the request text is thrown from here as a dom4j DocumentException.
		Document document = reader.read(new StringReader(requestXml));
		
		Element rootEle = document.getRootElement();
		Element dataEle = rootEle.element("data");
		String queryId = dataEle.elementTextTrim("queryId");
		String spnumber = dataEle.elementTextTrim("SPNumber");
		String usernumber = dataEle.elementTextTrim("UserNumber");
		String firm = dataEle.elementTextTrim("Firm");
		String startTime = dataEle.elementTextTrim("startTime");
		String endTime = dataEle.elementTextTrim("endTime");
		String pageLimit = dataEle.elementTextTrim("pageLimit");
		String pageNum = dataEle.elementTextTrim("pageNum");
		String table = dataEle.elementTextTrim("table");
		
		// queryId and the two times are stored even when null, while SP number, user number and
		// firm are skipped when empty, so the request keeps its own defaults for them.
		request.setQueryId(queryId);
		
		if( spnumber!=null && !"".equals(spnumber)) {
			request.setSpNumber(spnumber);
		}
		if( usernumber!=null && !"".equals(usernumber)) {
			request.setUserNumber(usernumber);
		}
		if( firm!=null && !"".equals(firm)) {
			request.setFirm(firm);
		}
		
		request.setStartTime(startTime);
		request.setEndTime(endTime);
		
		// For example, an absent pageLimit and pageNum give a limit of 10000 on page 1; a value
		// like "10a" makes Integer.parseInt throw NumberFormatException.
		if( pageLimit==null || "".equals(pageLimit)) {
			pageLimit = "10000";
		}
		request.setPageLimit(Integer.parseInt(pageLimit));
		if( pageNum==null || "".equals(pageNum)) {
			pageNum = "1";
		}
		request.setPageNum(Integer.parseInt(pageNum));
		
		if( table!=null && !"".equals(table)) {
			// "a,b" becomes ["a","b"]; entries are not trimmed, and trailing empty entries, as in
			// "a,b,", are dropped by split.
			request.setTabArr( table.split(",") );
		}
		
		return request;
	}
	
	public static String toResponseXml(SPResponse response) throws Exception{
        Document document = DocumentHelper.createDocument();
        Element rootEle = document.addElement("root");
        		Element msdataEle = rootEle.addElement("msdata");
        				msdataEle.addElement("result").addText(
        						String.valueOf(response.getResult())
        						);
        				Element errorDescEle = msdataEle.addElement("errorDesc");
			            // On error only result and errorDesc are output, and no psBillsList
			            // element is added.
			            if(response.getErrorDesc()!=null) {
			            	errorDescEle.addText(response.getErrorDesc());
			            	return document.asXML();
			            }
			            Element psBillsListEle = msdataEle.addElement("psBillsList");
			            
			            
	            SolrRecordGenerator recordGenertor = new SolrRecordGenerator();
	            Map<String, String> recordMap;
	            String value = null;
	            List<String> spFields = null;
			            // If the row list is null, this throws NullPointerException, and the
			            // service falls back to its fixed error XML.
			            for(DataRecord record : response.getRowList()) {
			            	recordMap = record.getRecordMap();
			            	// When a record has no prepared map, SolrRecordGenerator builds one
			            	// from the record.
			            	if(recordMap==null) {
			            		recordMap = recordGenertor.createRecordMap(record);
			            	}
		            		spFields = recordGenertor.getColumns(record);
		            		Element psBillEle = psBillsListEle.addElement("psBill");
			            	// This cast throws ClassCastException unless the record's domain is a
			            	// TableDomain.
			            	TableDomain tableDomain = (TableDomain) record.getDomain();
		            		
		            		// Domain levels 1 and 3 and the external table code always produce
		            		// these three elements, with null written as empty text.
		            		psBillEle.addElement("sporp2psource").addText( (value=tableDomain.getDomain(1).getName())!=null?value:"" );
		            		psBillEle.addElement("msgsource").addText( (value=tableDomain.getDomain(3).getName())!=null?value:"" );
		            		psBillEle.addElement("logsource").addText( (value=tableDomain.getExternalTabCode())!=null?value:"" );
		            		
		            		// Adds one element per column from getColumns, named after the column;
		            		// a value missing from the map gives an empty element.
		            		for(String spField : spFields) {
		            			value = recordMap.get( spField );
		            			psBillEle.addElement( spField ).addText( (value!=null) ? value : "" );
			            	}
		            		
			            }
	            // The result string is read before the finally block closes the writer, and
	            // closing the StringWriter underneath does not change text already taken.
	            XMLWriter xmlWriter = null;
	            try{
	                StringWriter strWriter = new StringWriter();
	            	xmlWriter = new XMLWriter( strWriter );
	            	xmlWriter.write( document );
	            	return strWriter.toString();
	            }finally{
	            	if(xmlWriter!=null) {
	            		xmlWriter.close();
	            	}
	            }
	            
	            
	}

}
