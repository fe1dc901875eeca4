/*
 * Reformats an XML document from a stream or a string into indented text with dom4j. Both
 * overloads build their reader through newSafeReader, then write the parsed document into a
 * StringWriter with the pretty-print format. Any failure is logged and the method returns null
 * instead of throwing, so callers must check for null.
 */
package com.obnera.bdp.common.util;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlUtil {
	
	private static final Log log = LogFactory.getLog(XmlUtil.class);
	
	public XmlUtil() {
		
	}
	
	/**
	 * 创建不解析外部实体的SAXReader，防止XXE
	 * @return SAXReader
	 */
	private static SAXReader newSafeReader() {
		// Turns off external general entities, external parameter entities and loading of external
		// DTDs. A parser that rejects a feature only produces a warning, and the reader is
		// returned anyway.
		SAXReader reader = new SAXReader();
		setFeatureQuietly(reader, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureQuietly(reader, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureQuietly(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader;
	}
	
	private static void setFeatureQuietly(SAXReader reader, String name, boolean value) {
		try {
			reader.setFeature(name, value);
		} catch(SAXException e) {
			log.warn("unsupported xml feature: " + name);
		}
	}
	
	/**
	 * 美化xml字符串
	 * @param is
	 * @return String
	 */
	public static String getPrettyPrintXml(InputStream is) {
		StringWriter strWriter = null;
		XMLWriter xmlWriter = null;
		String xml = null;
		
		try{
			Document document = newSafeReader().read(is);  
			strWriter = new StringWriter();  
			OutputFormat format = OutputFormat.createPrettyPrint();  
			xmlWriter = new XMLWriter(strWriter,format);  
			xmlWriter.write(document);  
			xml = strWriter.toString();
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// Close errors are printed and swallowed, so they never replace the result already
			// built.
			try {
				if(xmlWriter != null) xmlWriter.close();
				if(strWriter != null) strWriter.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

        return xml;
		
	}
	
	/**
	 * 美化xml字符串
	 * @param xmlSrc
	 * @return String
	 */
	public static String getPrettyPrintXml(String xmlSrc) {
		StringWriter strWriter = null;
		XMLWriter xmlWriter = null;
		String xml = null;
		
		try{
			// Same steps as the stream overload, reading from the string; a null xmlSrc fails
			// inside the try, is logged, and yields null.
			Document document = newSafeReader().read(new StringReader(xmlSrc));  
			strWriter = new StringWriter();  
			OutputFormat format = OutputFormat.createPrettyPrint();  
			xmlWriter = new XMLWriter(strWriter,format);  
			xmlWriter.write(document);  
			xml = strWriter.toString();
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if(xmlWriter != null) xmlWriter.close();
				if(strWriter != null) strWriter.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

        return xml;
	}
}
