package com.obnera.bdp.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Builds jars shipped with the MapReduce jobs.
 */
public class JarUtil {

	/**
	 * Writes dstJar as the entries of srcJar plus the files under confDir at the jar root, so the
	 * config travels on the job's classpath. A config file replaces a jar entry of the same name.
	 */
	public static void packJar(File confDir, File srcJar, File dstJar) throws IOException {
		File parent = dstJar.getAbsoluteFile().getParentFile();
		if (!parent.exists() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		Set<String> names = new HashSet<String>();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(dstJar))) {
			addDir(out, confDir, "", names);
			try (JarFile jar = new JarFile(srcJar)) {
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					if (!names.add(entry.getName())) {
						continue;
					}
					out.putNextEntry(new JarEntry(entry.getName()));
					try (InputStream in = jar.getInputStream(entry)) {
						copy(in, out);
					}
					out.closeEntry();
				}
			}
		}
	}

	private static void addDir(JarOutputStream out, File dir, String prefix, Set<String> names) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				names.add(name + "/");
				out.putNextEntry(new JarEntry(name + "/"));
				out.closeEntry();
				addDir(out, file, name + "/", names);
			} else {
				names.add(name);
				out.putNextEntry(new JarEntry(name));
				try (InputStream in = new FileInputStream(file)) {
					copy(in, out);
				}
				out.closeEntry();
			}
		}
	}

	private static void copy(InputStream in, JarOutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
