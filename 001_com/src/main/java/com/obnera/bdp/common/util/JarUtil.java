package com.obnera.bdp.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Builds jars shipped with the MapReduce jobs.
 */
public class JarUtil {

	/**
	 * Writes dstJar as the entries of srcJar followed by the files under confDir at the jar root,
	 * so the config travels on the job's classpath. A config file replaces a jar entry of the same
	 * name.
	 */
	public static void packJar(File confDir, File srcJar, File dstJar) throws IOException {
		Map<String, File> confFiles = new LinkedHashMap<String, File>();
		listFiles(confDir, "", confFiles);
		File parent = dstJar.getAbsoluteFile().getParentFile();
		if (!parent.exists() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(dstJar));
				JarFile jar = new JarFile(srcJar)) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (confFiles.containsKey(entry.getName())) {
					continue;
				}
				out.putNextEntry(new JarEntry(entry.getName()));
				try (InputStream in = jar.getInputStream(entry)) {
					copy(in, out);
				}
				out.closeEntry();
			}
			for (Map.Entry<String, File> conf : confFiles.entrySet()) {
				out.putNextEntry(new JarEntry(conf.getKey()));
				if (conf.getValue().isFile()) {
					try (InputStream in = new FileInputStream(conf.getValue())) {
						copy(in, out);
					}
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * Entry names of the files and directories (ending in "/") under dir.
	 */
	private static void listFiles(File dir, String prefix, Map<String, File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File file : children) {
			if (file.isDirectory()) {
				files.put(prefix + file.getName() + "/", file);
				listFiles(file, prefix + file.getName() + "/", files);
			} else {
				files.put(prefix + file.getName(), file);
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
