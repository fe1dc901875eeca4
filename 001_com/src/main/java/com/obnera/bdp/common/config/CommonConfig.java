/*
 * Finds and loads the program's properties files and the per-table group, table and field
 * configurations. At class load the config directory is set to the classpath root, and the common
 * settings are loaded merged with the cm overlay. The jar and pack directories are derived from
 * that directory. If the common file is absent there, localConfPath is nulled and every later
 * lookup through getPropertiesInputStream reads class-loader resources instead.
 */
package com.obnera.bdp.common.config;

import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.util.JarUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonConfig {
	
	private static final Log log = LogFactory.getLog(CommonConfig.class);
	
	public static final String COMMON_CONF_NAME = "commonConf.properties";
	public static final String CM_CONF_NAME = "cmConf.properties";
	public static final String TABLE_GROUP_CONF_NAME = "tableGroup.properties";
	public static final String FIELD_CODE_CONF_NAME = "fieldCode.properties";
	public static final String TABLE_CODE_CONF_NAME = "tableCode.properties";
	public static final String TABLE_REGION_CONF_NAME = "tableRegion.properties";
	public static final String TABLE_GROUP_CONF_NAMESPACE = "table/group/";
	public static final String TABLE_GROUP_CONF_NAME_PREFIX = "group";
	public static final String TABLE_GROUP_CONF_NAME_SUFFIX = "_cm";
	
	public static final String TABLE_CONF_NAMESPACE = "table/";
	public static final String FIELD_CONF_NAMESPACE = "field/";
	public static final String FIELD_COMMON_CONF_NAME = "commonField.properties";
	
	public static final String SOLR_COLLECTION_CONF_NAMESPACE = "solr/";
	
	public static final String PACK_DIR = "pack/";
	public static final String COMMON_JAR_NAME = "bdp-common.jar";
	

	/**
	 * Directory for all file lookups, ending in '/'; null means class-loader resources are read
	 * instead.
	 */
	private static String localConfPath;
	static {
		try {
			// The system classpath root is used as the config directory. Escaped characters in the
			// path are decoded.
			String classPath = ClassLoader.getSystemResource("").toURI().getPath();
			localConfPath = classPath;
			if(!localConfPath.endsWith("/")) localConfPath = localConfPath+"/";
			log.debug("LocalConfPath:"+localConfPath);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	private static Properties properties;
	
	private static String jarPath;
	public static final String distriPackPath;
	
	static {
		try {
			// Static blocks run in textual order, so localConfPath is already set here. The jar
			// and pack paths come from that local directory even when the fallback below replaces
			// it.
			properties = getPropertiesWithCm(COMMON_CONF_NAME);
			
			jarPath = new File(localConfPath).getParent().replace('\\','/');
			if(!jarPath.endsWith("/")) jarPath = jarPath+"/";
			log.debug("JarPath:"+jarPath);
			distriPackPath = jarPath+PACK_DIR;
			log.debug("DistriPackPath:"+distriPackPath);
			
			if(properties==null) {// 本地目录下无配置时改从类路径读取
				System.out.println("LocalConfPath:"+localConfPath);
				localConfPath = null;
				properties = getPropertiesWithCm(COMMON_CONF_NAME);
				
				if(properties==null) {
					throw new Exception("获取配置文件失败");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	public static Properties getProperties(String confName) throws Exception {
		return createProperties(confName);
	}
	
	/**
	 * Keys in cmConf.properties override same-named keys of the requested file, since load writes
	 * over existing entries: a=1 in the file and a=2 in cmConf gives 2. If the requested file is
	 * missing, cmConf alone is returned, or null when it is missing too.
	 */
	public static Properties getPropertiesWithCm(String confName) throws Exception {
		Properties properties = createProperties(confName);
		if(properties==null) {
			return createProperties(CM_CONF_NAME);
		}
		
		InputStream in = getPropertiesInputStream(CM_CONF_NAME);
		if(in != null) {
			properties.load(in);
			in.close();
		}
		return properties;
	}
	
	private static Properties createProperties(String confName) throws Exception {
		InputStream in = getPropertiesInputStream(confName);
		if(in == null) return null;
		
		Properties properties = new Properties();
		properties.load(in);
		in.close();
		
		return properties;
	}
	
	/**
	 * The caller must close the returned stream; null means the file or resource does not exist.
	 */
	public static InputStream getPropertiesInputStream(String confName) throws Exception {
		if(localConfPath != null) {
			File cfgFile = new File(localConfPath, confName);
			if(!cfgFile.exists()) return null;
			return (new FileInputStream(cfgFile));
		} else {
			return CommonConfig.class.getClassLoader().getResourceAsStream(confName);
		}
	}
	
	/**
	 * Probes group1, group2 and so on, and stops at the first missing one. With group1, group2 and
	 * group4 present, the map holds only group1 and group2.
	 */
	public static Map<String, Properties> getTableGroupProperties(String namespace) throws Exception {
		Map<String, Properties> groupPropertiesMap = new HashMap<>();
		for(int i=1;;i++) {
			String groupName = TABLE_GROUP_CONF_NAME_PREFIX+i;
			Properties groupProperties = getTableGroupProperties(namespace, groupName);
			if(groupProperties == null) break;
			groupPropertiesMap.put(groupName, groupProperties);
		}
		return groupPropertiesMap;
	}
	
	/**
	 * Loads namespace+groupName+".properties", then lets the matching "_cm.properties" file
	 * override its keys. The overlay is ignored if the base file is missing.
	 */
	public static Properties getTableGroupProperties(String namespace, String groupName) throws Exception {
		Properties groupProperties = getProperties(namespace + groupName +".properties");
		if(groupProperties == null) return null;
		
		InputStream in = getPropertiesInputStream(namespace 
				+ groupName + TABLE_GROUP_CONF_NAME_SUFFIX +".properties");
		if(in != null) {
			groupProperties.load(in);
			in.close();
		}
		
		return groupProperties;
	}
	
	/**
	 * Results are keyed by tabCode but found by tabName; tables without a file are left out.
	 */
	public static Map<String, Properties> getTableProperties() throws Exception {
		Map<String, Properties> tabPropertiesMap = new HashMap<>();
		
		for(BizTable bizTab : BizTable.getBizTableArrayAll()) {
			Properties tabProperties = getProperties(TABLE_CONF_NAMESPACE + bizTab.tabName + ".properties");
			if(tabProperties != null) 
				tabPropertiesMap.put(bizTab.tabCode, tabProperties);
		}
		
		return tabPropertiesMap;
	}
	
	/**
	 * Reads a file named namespace+tabName, with no extension, one field per non-blank line;
	 * returns null if the file is absent.
	 */
	private static Map<String, FieldConfig> getFieldProperties(String namespace, BizTable bizTab) throws Exception {
		InputStream in = getPropertiesInputStream(namespace + bizTab.tabName);
		if(in == null) return null;
		
		BufferedReader br = null;
		try {
			Map<String, FieldConfig> fieldProperties = new LinkedHashMap<>();
			br = new BufferedReader(new InputStreamReader(in));
			
			String line = null;
			while((line=br.readLine()) != null) {
				line = line.trim();
				if (line.length()> 0){
					FieldConfig field = new FieldConfig();
					// Uppercases the line, then splits on whitespace, Unicode space separators or
					// '|'. For example, "cust_id>id1,id2 varchar(32)" gives name CUST_ID, other
					// names ID1 and ID2, type VARCHAR and length 32. Tokens past the second are
					// ignored.
					String[] fieldSs = line.toUpperCase().split("[\\s\\p{Zs}\\t\\|]+");
					
					String[] nameS = fieldSs[0].split("[\\>\\s\\p{Zs}\\t\\|]+");
					field.setCtlName(nameS[0]);
					if(nameS.length > 1) field.setOtherNames(nameS[1].split(","));
					
					// A second token starting with a quote or digit is not read as a type, leaving
					// the type and length unset. For DECIMAL(10,2) only 10 becomes the length, and
					// a non-integer length throws NumberFormatException.
					if(fieldSs.length >1 && !fieldSs[1].startsWith("\"") && !fieldSs[1].startsWith("'") && !fieldSs[1].matches("\\d+.*")){
						String[] typeS = fieldSs[1].split("[\\(\\)\\s,\\n\\t]+");
						FieldType fieldType = FieldType.getFieldType(typeS[0]);
						field.setType(fieldType);
						if(typeS.length > 1) {
							field.setLength(Integer.parseInt(typeS[1]));
						}
					}
					
					// A repeated name replaces the earlier entry but keeps its first position in
					// the LinkedHashMap.
					fieldProperties.put(field.getCtlName(), field);
				}
			}
			
			return fieldProperties;
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * 获取所有业务表的字段配置
	 * @param namespace
	 * @throws Exception 
	 */
	public static Map<String, Map<String, FieldConfig>> getFieldProperties(String namespace) throws Exception {
		Map<String, Map<String, FieldConfig>> fieldPropertiesMap = new HashMap<>();
		for(BizTable bizTab : BizTable.getBizTableArrayAll()) {
			Map<String, FieldConfig> fieldProperties = getFieldProperties(namespace, bizTab);
			if(fieldProperties != null) fieldPropertiesMap.put(bizTab.tabCode, fieldProperties);
		}
		return fieldPropertiesMap;
	}
	
	public static String getProperty(String key) {
		return properties.getProperty(key);
	}
	
	/**
	 * 重新生成公共jar包
	 * @throws Exception 
	 */
	public synchronized static void rebuildCommonJar() throws Exception {
		
		// Synchronized on the class, so concurrent rebuilds run one at a time. The source jar sits
		// in the parent of the config directory and the target in its pack/ subdirectory.
		File confDir = new File(localConfPath);
		File sourceJarFile = new File(jarPath, COMMON_JAR_NAME);
		File targetJarFile = new File(distriPackPath, COMMON_JAR_NAME);
		JarUtil.packJar(confDir, sourceJarFile, targetJarFile);
		
		log.debug("rebuild CommonJar finished.");
	}
	
	public static void main(String[] args) throws Exception {
		
		// Unlike the static block, this prints the path without URI decoding.
		String filePath = ClassLoader.getSystemResource("").getPath();
		System.out.println(filePath);
		System.out.println(getProperties(CommonConfig.COMMON_CONF_NAME).get("ctl.directory"));
		
		Enumeration<URL> enume = CommonConfig.class.getClassLoader().getResources("field/");
		while(enume.hasMoreElements()) {
			URL url = enume.nextElement();
			
			System.out.println(url.getFile());
		}
		
	}

}
