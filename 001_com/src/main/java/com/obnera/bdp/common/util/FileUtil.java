package com.obnera.bdp.common.util;

import java.io.File;

/**
 * Local file helpers.
 */
public class FileUtil {

	/**
	 * Deletes a file, or a directory with everything under it. Returns false when something
	 * could not be deleted.
	 */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		boolean ok = true;
		if (children != null) {
			for (File child : children) {
				ok &= delete(child);
			}
		}
		return file.delete() && ok;
	}
}
