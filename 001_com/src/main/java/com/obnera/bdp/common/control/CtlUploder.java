/*
 * Copies the local control-file tree to the default Hadoop FileSystem, in the same layout that
 * CtlMsg reads when the local root is missing. main handles each immediate subdirectory of the
 * root and then the root itself. uploadHdfsCtl writes each *.ctl file to the same path string on
 * the target file system, overwriting any existing file.
 */
package com.obnera.bdp.common.control;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

public class CtlUploder {
    private static final Log log = LogFactory.getLog(CtlUploder.class);

    public static void main(String[] vargs) {
        try {
            File ctlRootFile = new File(ClusterConstant.CTL_PATH_ROOT);
            // Unlike CtlMsg, there is no fallback here: a missing local root stops the upload
            // before anything is copied.
            if (!ctlRootFile.exists()) {
                throw new Exception("ctl文件目录不存在：" + ClusterConstant.CTL_PATH_ROOT);
            }
            File[] vFileArr = ctlRootFile.listFiles();
            for (File vFile : vFileArr) {
                if (!vFile.isFile()) {
                    uploadHdfsCtl(vFile);
                }
            }
            uploadHdfsCtl(ctlRootFile);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public static void uploadHdfsCtl(File ctlDir) throws Exception {
        Configuration conf = new Configuration();
        FileSystem fs = FileSystem.get(conf);
        File[] ctlLst = ctlDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                if (pathname.isFile() && pathname.getName().endsWith(".ctl")) {
                    return true;
                }
                return false;
            }
        });
        for (File ctlFile : ctlLst) {
            InputStream in = null;
            FSDataOutputStream out = null;
            try {
                in = new FileInputStream(ctlFile);
                // The local path string is reused as is, and the true flag overwrites an existing
                // file; a relative path resolves against the file system's working directory.
                out = fs.create(new Path(ctlFile.getPath()), true);
                // this overload closes both streams when done
                IOUtils.copyBytes(in, out, conf);
            } catch (Exception e) {
                // On failure both streams are closed here and the exception is rethrown, so main
                // stops at the first failing file and only logs it.
                IOUtils.closeStream(in);
                IOUtils.closeStream(out);
                throw e;
            }
        }
    }

}
