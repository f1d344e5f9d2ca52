package com.tplus.transform.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class IOUtil {
	/**
	 * Creates a new directory of its own in the system temporary directory.
	 */
	public static File createTempDir(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	/**
	 * Creates a new directory of its own in parentDir.
	 */
	public static File createTempDir(String prefix, String parentDir) throws IOException {
		return Files.createTempDirectory(Paths.get(parentDir), prefix).toFile();
	}

	/**
	 * Returns the file name of path without its extension.
	 */
	public static String getBaseName(String path) {
		return FilenameUtils.getBaseName(path);
	}

	/**
	 * Deletes dir with everything below it.
	 */
	public static void delDir(File dir) {
		FileUtils.deleteQuietly(dir);
	}

	public static void copyFile(String from, String to) throws IOException {
		FileUtils.copyFile(new File(from), new File(to));
	}

	/**
	 * Returns the paths of the files below dir.
	 */
	public static List getAllFiles(String dir, boolean recursive) {
		List files = new ArrayList();
		for (Iterator iterator = FileUtils.listFiles(new File(dir), null, recursive).iterator(); iterator.hasNext();) {
			files.add(((File) iterator.next()).getPath());
		}
		return files;
	}

	/**
	 * Returns path relative to dir.
	 */
	public static String getRelativePath(String dir, String path) {
		return Paths.get(dir).relativize(Paths.get(path)).toString();
	}
}
