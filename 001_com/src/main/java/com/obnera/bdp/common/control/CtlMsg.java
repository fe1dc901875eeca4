/*
 * Loads loader control (.ctl) scripts once, when the class is first used, into static registries
 * of table descriptions keyed by version and table code. The static block takes the script text
 * from JdbcConfigProxy rows, a local directory tree or a Hadoop FileSystem path. Each stream goes
 * through CtlParser and then loadCtl(CtlMsg), which strips the version suffix from the table name,
 * resolves the table code, fills or merges the field schema from FieldAdapter and registers the
 * result. The lookup methods only read these maps, so they see whatever the static block managed
 * to load; a stream that fails to parse is logged and skipped.
 */
package com.obnera.bdp.common.control;

import com.obnera.bdp.common.config.CommonEnv;
import com.obnera.bdp.common.config.FieldAdapter;
import com.obnera.bdp.common.config.FieldConfig;
import com.obnera.bdp.common.config.FieldType;
import com.obnera.bdp.common.persistent.JdbcConfigProxy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * data file control message
 */
public class CtlMsg {
    private static final Log log = LogFactory.getLog(CtlMsg.class);
    /**
     * Version to (table code to message); a later script for the same version and table code
     * replaces the earlier entry here.
     */
    private static Map<CtlVersion, Map<String, CtlMsg>> ctlMsgContext = new HashMap<>();
    /**
     * Highest version seen per table code, updated together with latestCtlMsgMap in
     * loadCtl(CtlMsg).
     */
    private static Map<String, CtlVersion> latestCtlVersionMap = new HashMap<>();
    private static Map<String, CtlMsg> latestCtlMsgMap = new HashMap<>();


    static {
        try {
            // Database mode excludes the file system: when it is enabled, no directory is read at
            // all.
            if (CommonEnv.jdbcConfigEnabled) {
                List<JdbcConfigProxy.CtlStructure> ctlItems = JdbcConfigProxy.getInstance().getAllCtlItems();

                for (JdbcConfigProxy.CtlStructure ctlItem : ctlItems) {
                    try {
                        // getBytes() and the reader in loadCtlStream both use the platform default
                        // charset, so they agree on the encoding.
                        InputStream inputStream = new ByteArrayInputStream(ctlItem.content.getBytes());
                        loadCtlStream(inputStream);
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                }
            } else {
                // Local mode scans each immediate subdirectory of the root for .ctl files, then
                // the root itself; deeper levels are not visited.
                File ctlRootFile = new File(ClusterConstant.CTL_PATH_ROOT);
                if (ctlRootFile.exists()) {
                    File[] vFileArr = ctlRootFile.listFiles();
                    for (File vFile : vFileArr) {
                        if (!vFile.isFile()) {
                            loadCtl(vFile);
                        }
                    }
                    loadCtl(ctlRootFile);
                } else {
                    // When the root is missing locally, the same layout is read from the default
                    // Hadoop FileSystem; if the path is missing there too, the whole load stops.
                    Path ctlRootPath = new Path(ClusterConstant.CTL_PATH_ROOT);
                    Configuration conf = new Configuration();
                    FileSystem fs = FileSystem.get(conf);
                    if (!fs.exists(ctlRootPath)) {
                        throw new Exception("ctl文件目录不存在：" + ClusterConstant.CTL_PATH_ROOT);
                    }
                    FileStatus[] fstaArr = fs.listStatus(ctlRootPath);
                    for (FileStatus fsta : fstaArr) {
                        if (!fsta.isFile()) {
                            loadCtl(fsta.getPath());
                        }
                    }
                    loadCtl(ctlRootPath);
                }
            }

            log.debug("latestCtlMsg:" + latestCtlMsgMap.keySet());
        } catch (Exception e) {
            // Errors are only logged, so class initialization still succeeds and the registries
            // stay partly filled or empty.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Finishes one parsed message and registers it. For example, a parsed name ORDERS_V3 becomes
     * tableName ORDERS with version 3, and a name without a suffix gets version 1.
     */
    private static void loadCtl(CtlMsg ctlMsg) {
        String[] tableVersion = getVersionTable(ctlMsg.tableName);
        ctlMsg.tableName = tableVersion[0];
        CtlVersion ctlVersion = new CtlVersion(Integer.parseInt(tableVersion[1]));
        ctlMsg.version = ctlVersion;
        String tabCode = BizTable.getCodeByName(ctlMsg.tableName);
        ctlMsg.tableCode = tabCode;
        // Tables unknown to BizTable return before any registration, so they never appear in any
        // lookup.
        if (tabCode == null) {
            log.info("****************" + ctlMsg.tableName + "未知表名");
            return;
        }
        Map<String, FieldConfig> fieldConfigMap = FieldAdapter.getFieldType(tabCode);
        if (fieldConfigMap == null) {
            // Without configured types, a script that produced no schema entries gets one STRING
            // field per head name.
            if (ctlMsg.fieldSchema.isEmpty()) {
                for (String head : ctlMsg.heads) {
                    FieldConfig field = new FieldConfig();
                    field.setCtlName(head);
                    field.setType(FieldType.STRING);
                    ctlMsg.fieldSchema.add(field);
                }
            }
        } else {
            // With configured types, each head takes its configured FieldConfig, or a STRING
            // default when the head is not configured.
            if (ctlMsg.fieldSchema.isEmpty()) {
                for (String head : ctlMsg.heads) {
                    FieldConfig field = fieldConfigMap.get(head);
                    if (field == null) {
                        field = new FieldConfig();
                        field.setCtlName(head);
                        field.setType(FieldType.STRING);
                    }
                    ctlMsg.fieldSchema.add(field);
                }
            } else {
                // A parsed schema is kept position by position and merged with the configuration.
                // This relies on heads and fieldSchema having the same order and length, which
                // readHead keeps by appending to both together.
                for (int i = 0; i < ctlMsg.heads.size(); i++) {
                    String head = ctlMsg.heads.get(i);
                    FieldConfig field = fieldConfigMap.get(head);
                    if (field != null) {
                        ctlMsg.fieldSchema.get(i).merge(field);
                    }
                }
            }
        }
        Map<String, CtlMsg> ctlMap = ctlMsgContext.get(ctlVersion);
        if (ctlMap == null) {
            ctlMap = new HashMap<>();
            ctlMsgContext.put(ctlVersion, ctlMap);
        }
        ctlMap.put(tabCode, ctlMsg);
        CtlVersion latestCtlVer = latestCtlVersionMap.get(tabCode);
        // Only a strictly greater version replaces the latest entry. With a duplicate version, the
        // first message stays latest while ctlMsgContext keeps the last one.
        if ((latestCtlVer == null) || (ctlVersion.compareTo(latestCtlVer) > 0)) {
            latestCtlVersionMap.put(tabCode, ctlVersion);
            latestCtlMsgMap.put(tabCode, ctlMsg);
        }
    }

    /**
     * Parses each regular *.ctl file directly inside the directory; a failing file is logged with
     * its name and the loop moves on.
     */
    private static void loadCtl(File ctlPath) {
        File[] ctlLst = ctlPath.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                if (pathname.isFile() && pathname.getName().endsWith(".ctl")) {
                    return true;
                }
                return false;
            }
        });
        // An empty directory returns without writing the loaded log line.
        if (ctlLst.length == 0) {
            return;
        }
        for (File ctlFile : ctlLst) {
            try {
                loadCtlStream(new FileInputStream(ctlFile));
            } catch (Exception e) {
                log.warn(ctlFile.getName() + " " + e.getMessage(), e);
            }
        }
        log.info("****************ctl loaded:" + ctlPath);
    }

    /**
     * Hadoop counterpart of the directory loader. The filter checks isFile on each entry, and an
     * IOException there only leaves that entry out.
     */
    private static void loadCtl(Path ctlPath) throws Exception {
        Configuration conf = new Configuration();
        final FileSystem fs = FileSystem.get(conf);
        FileStatus[] ctlLst = fs.listStatus(ctlPath, new PathFilter() {
            public boolean accept(Path path) {
                try {
                    if (fs.isFile(path) && path.getName().endsWith(".ctl")) {
                        return true;
                    }
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
                return false;
            }
        });
        if (ctlLst.length == 0) {
            return;
        }
        for (FileStatus ctlFsta : ctlLst) {
            Path ctlFile = ctlFsta.getPath();
            try {
                loadCtlStream(fs.open(ctlFile));
            } catch (Exception e) {
                log.warn(ctlFile.getName() + " " + e.getMessage(), e);
            }
        }
        log.info("****************ctl loaded:" + ctlPath);
    }

    /**
     * Parses one script and registers it. The finally block closes the reader, and the stream
     * under it, even when parsing or registration throws.
     */
    private static void loadCtlStream(InputStream inputStream) throws Exception {
        CtlParser ctlParser = new CtlParser();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            CtlMsg ctlMsg = ctlParser.parseCtl(br);
            loadCtl(ctlMsg);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String[] getVersionTable(String name) {
        // strip the "_vN" suffix and keep its number as the version
        Pattern pattern = Pattern.compile("_[vV]\\d+");
        Matcher matcher = pattern.matcher(name);
        // Every match is removed, but only the last one supplies the version. For example,
        // A_V2_B_v5 gives A_B and version 5, because substring(2) drops the underscore and the
        // letter.
        StringBuffer sb = new StringBuffer();
        String group = null;
        while (matcher.find()) {
            group = matcher.group();
            matcher.appendReplacement(sb, "");
        }
        matcher.appendTail(sb);
        String tabName = sb.toString();
        String version = (group != null) ? group.substring(2) : "1";
        return new String[]{tabName, version};
    }

    /**
     * Package-private access for CtlVersion.getCtlMsg; returns null for a version that was never
     * loaded.
     */
    static Map<String, CtlMsg> getCtlContext(CtlVersion ctlVersion) {
        return ctlMsgContext.get(ctlVersion);
    }

    public static CtlVersion getLatestCtlVersion(String tabCode) {
        return latestCtlVersionMap.get(tabCode);
    }

    public static CtlMsg getLatestCtlMsg(String tabCode) {
        return latestCtlMsgMap.get(tabCode);
    }

    /**
     * Gathers this table's message from every version. Because equals and hashCode use only table
     * code and version, the set holds one entry per version.
     */
    public static Set<CtlMsg> getAllCtlMsg(String tabCode) {
        Set<CtlMsg> ctlSet = new HashSet<>();
        for (Map.Entry<CtlVersion, Map<String, CtlMsg>> ctlVersionEntry : ctlMsgContext.entrySet()) {
            CtlMsg versionCtl = ctlVersionEntry.getValue().get(tabCode);
            if (versionCtl != null) {
                ctlSet.add(versionCtl);
            }
        }
        return ctlSet;
    }

    public static TableDescriptorContext createTableDescriptorContext() throws Exception {
        return createTableDescriptorContext(false);
    }

    /**
     * Builds a TableDescriptor for each version and table code, carrying only head names and field
     * separator bytes. With byFieldName false the heads pass through
     * FieldAdapter.getCtlCellNameMix; with true the parsed names are used as they are.
     */
    public static TableDescriptorContext createTableDescriptorContext(boolean byFieldName) throws Exception {
        Map<CtlVersion, Map<String, TableDescriptor>> tabDescContext = new HashMap<>();
        for (Map.Entry<CtlVersion, Map<String, CtlMsg>> ctlVersionEntry : ctlMsgContext.entrySet()) {
            CtlVersion version = ctlVersionEntry.getKey();
            Map<String, TableDescriptor> tabDescMap = new HashMap<>();
            for (Map.Entry<String, CtlMsg> tabDescEntry : ctlVersionEntry.getValue().entrySet()) {
                CtlMsg ctlMsg = tabDescEntry.getValue();
                log.info(version + " tabCode:" + tabDescEntry.getKey() + " columnSize:" + ctlMsg.heads.size());
                TableDescriptor tabDesc = new TableDescriptor();
                tabDesc.setHeads(byFieldName ? ctlMsg.heads : FieldAdapter.getCtlCellNameMix(ctlMsg.heads));
                tabDesc.setFieldSep(ctlMsg.fieldSep);
                tabDescMap.put(tabDescEntry.getKey(), tabDesc);
            }
            tabDescContext.put(version, tabDescMap);
        }
        TableDescriptorContext descriptorContext = new TableDescriptorContext();
        descriptorContext.setTabDescContext(tabDescContext);
        return descriptorContext;
    }

    /**
     * table code
     */
    public String tableCode;

    /**
     * table name
     */
    public String tableName;

    /**
     * field names of the table
     */
    public List<String> heads = new ArrayList<>();

    /**
     * line separator
     */
    public byte[] lineSep;

    /**
     * field separator
     */
    public byte[] fieldSep;

    /**
     * separator string
     */
    public String lineDel;
    /**
     * Raw field separator token as written after FIELDS TERMINATED BY; fieldSep holds its bytes
     * decoded by CtlParser.parseString, or null when the token is not in X'..' form.
     */
    public String fieldDel;

    /**
     * table version
     */
    public CtlVersion version;

    /**
     * field scheme
     */
    public List<FieldConfig> fieldSchema = new ArrayList<>();

    /**
     * Identity is table code plus version only; tableName, heads and schema are ignored, matching
     * equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((tableCode == null) ? 0 : tableCode.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CtlMsg other = (CtlMsg) obj;
        if (tableCode == null) {
            if (other.tableCode != null)
                return false;
        } else if (!tableCode.equals(other.tableCode))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return tableName + "[" + tableCode + "]_" + version;
    }

    public int getFieldIndexByName(String fieldName) {
        return heads.indexOf(fieldName);
    }

    /**
     * The index is a position in heads, which is the same position in fieldSchema.
     */
    public FieldType getFieldTypeByIndex(int index) {
        return fieldSchema.get(index).getType();
    }

    public FieldType getFieldTypeByName(String fieldName) {
        // An unknown name gives index -1, which fieldSchema.get rejects with an
        // IndexOutOfBoundsException.
        return fieldSchema.get(getFieldIndexByName(fieldName)).getType();
    }

    /**
     * for test
     */
    public static void main(String[] args) {
        // Manual check that prints one table's latest version and the positions of three columns;
        // indexOf prints -1 for a column that is absent.
        BizTable biztab = BizTable.getTableByName("MLTE_S1U_HTTPLOG_F2");
        String tabCode = biztab.tabCode;
        CtlMsg ctlMsg = CtlMsg.latestCtlMsgMap.get(tabCode);

        System.out.println(ctlMsg.tableName + "[" + CtlMsg.latestCtlVersionMap.get(tabCode) + "]" + "\t"
                + ctlMsg.heads.indexOf("APP_TYPE") + "\t"
                + ctlMsg.heads.indexOf("INTSID1") + "\t"
                + ctlMsg.heads.indexOf("INTAPPID")
        );
        System.out.println(ctlMsg.heads);
    }
}
