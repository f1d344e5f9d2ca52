/*
 * Thin static wrappers that create a single directory or a whole missing chain of directories.
 */
package com.tplus.transform.util.io;

import java.io.File;

public class FileUtil {
	public static boolean mkdir(File dir) {
		return dir.mkdir();
	}

	public static boolean mkdirs(File dir) {
		return dir.mkdirs();
	}
}
