package com.cyrilin.jar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The jar tool: creates, updates and extracts jar files.
 *
 */
public class Main {
	private static final String MANIFEST_FILE = "META-INF/MANIFEST.MF";
	private PrintWriter err;
	private String program;
	private String initialDirectory;

	/**
	 * Messages go to err; the tool prints nothing on out.
	 */
	public Main(PrintWriter out, PrintWriter err, String program) {
		this.err = err;
		this.program = program;
	}

	/**
	 * Sets the directory that file names and extracted entries are relative to.
	 */
	public void setInitialDirectory(String initialDirectory) {
		this.initialDirectory = initialDirectory;
	}

	/**
	 * Runs the tool. The first argument is a word of flags: c creates, u updates, x extracts, f names the
	 * jar file, m names a manifest file and M writes no manifest; the values of f and m follow in the
	 * order of those letters. Then come the files: "-d DIR" makes the names after it relative to DIR.
	 *
	 * @return true on success
	 */
	public boolean run(String[] args) {
		try {
			String flags = args[0].startsWith("-") ? args[0].substring(1) : args[0];
			char mode = 0;
			String jarFile = null;
			String manifestFile = null;
			boolean noManifest = false;
			int next = 1;
			for (int i = 0; i < flags.length(); i++) {
				char c = flags.charAt(i);
				if (c == 'c' || c == 'u' || c == 'x') {
					mode = c;
				} else if (c == 'f') {
					jarFile = args[next++];
				} else if (c == 'm') {
					manifestFile = args[next++];
				} else if (c == 'M') {
					noManifest = true;
				} else {
					err.println(program + ": unknown option " + c);
					return false;
				}
			}
			if (mode == 0) {
				err.println(program + ": one of the options c, u or x is needed");
				return false;
			}
			// Entry names in the order they are written, each with its content.
			Map entries = new LinkedHashMap();
			if (mode != 'c') {
				readJar(jarFile, entries);
			}
			if (mode == 'x') {
				for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					File file = resolve(initialDirectory, (String) entry.getKey()).getAbsoluteFile();
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), (byte[]) entry.getValue());
				}
				return true;
			}
			if (manifestFile != null) {
				entries.put(MANIFEST_FILE, Files.readAllBytes(new File(manifestFile).toPath()));
			} else if (mode == 'c' && !noManifest) {
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				manifest.write(bytes);
				entries.put(MANIFEST_FILE, bytes.toByteArray());
			}
			String dir = initialDirectory;
			for (int i = next; i < args.length; i++) {
				if (args[i].equals("-d")) {
					dir = resolve(initialDirectory, args[++i]).getPath();
				} else {
					addFile(entries, resolve(dir, args[i]), args[i].replace(File.separatorChar, '/'));
				}
			}
			writeJar(jarFile, entries);
			return true;
		} catch (Exception ex) {
			err.println(program + ": " + ex);
			return false;
		}
	}

	private static File resolve(String dir, String name) {
		File file = new File(name);
		return dir == null || file.isAbsolute() ? file : new File(dir, name);
	}

	private static void addFile(Map entries, File file, String name) throws IOException {
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				addFile(entries, new File(file, children[i]), name + "/" + children[i]);
			}
		} else {
			entries.put(name, Files.readAllBytes(file.toPath()));
		}
	}

	private static void readJar(String jarFile, Map entries) throws IOException {
		ZipFile zip = new ZipFile(jarFile);
		try {
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				if (!entry.isDirectory()) {
					entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
				}
			}
		} finally {
			zip.close();
		}
	}

	private static void writeJar(String jarFile, Map entries) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jarFile));
		try {
			for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				zos.putNextEntry(new ZipEntry((String) entry.getKey()));
				zos.write((byte[]) entry.getValue());
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
	}
}
