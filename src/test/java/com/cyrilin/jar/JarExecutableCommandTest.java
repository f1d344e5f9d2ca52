/*
 * Runs the jar command on files in a JUnit temporary folder and checks the jars and extracted
 * files it produces: creation with a default manifest, an update that replaces and adds entries,
 * extraction, a given manifest, the M flag, and failure statuses. Messages collect in err, and
 * output is discarded.
 */
package com.cyrilin.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarExecutableCommandTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StringWriter err = new StringWriter();

	/**
	 * Builds a fresh command on each call and sends its errors to the shared err through an
	 * autoflushing writer, so the text is there once execute returns.
	 */
	int jar(String initialDir, String[] args) {
		JarExecutableCommand command = new JarExecutableCommand();
		command.setOutputWriter(new PrintWriter(new StringWriter()));
		command.setErrorWriter(new PrintWriter(err, true));
		command.setInitialDir(initialDir);
		for (int i = 0; i < args.length; i++) {
			command.addArg(args[i]);
		}
		return command.execute();
	}

	File write(String path, String text) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** Returns the entries of a jar, each name with its text. */
	public static Map entries(File jar) throws IOException {
		// A HashMap loses entry order, so callers look entries up by name; texts decode with the
		// platform charset, as write encodes them.
		Map map = new HashMap();
		ZipFile zip = new ZipFile(jar);
		for (Enumeration e = zip.entries(); e.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			map.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes()));
		}
		zip.close();
		return map;
	}

	@Test
	public void createUpdateAndExtract() throws IOException {
		String root = tmp.getRoot().getPath();
		write("one/a.txt", "a");
		write("two/sub/b.txt", "b");
		String out = root + "/out.jar";
		// Each name follows the -d before it: a.txt under one becomes entry a.txt, and the sub
		// directory under two is walked into sub/b.txt. With the default manifest that makes three
		// entries.
		assertEquals(0, jar(null, new String[] { "-cf", out, "-d", root + "/one", "a.txt", "-d", root + "/two", "sub" }));
		Map entries = entries(new File(out));
		assertEquals("a", entries.get("a.txt"));
		assertEquals("b", entries.get("sub/b.txt"));
		assertTrue(((String) entries.get("META-INF/MANIFEST.MF")).startsWith("Manifest-Version: 1.0"));

		write("one/a.txt", "a2");
		write("one/c.txt", "c");
		// Expects four entries: the three from create, with a.txt now holding a2, plus c.txt. M
		// only stops a new default manifest, so the stored one stays.
		assertEquals(0, jar(null, new String[] { "-uMf", out, "-d", root + "/one", "a.txt", "c.txt" }));
		entries = entries(new File(out));
		assertEquals(4, entries.size());
		assertEquals("a2", entries.get("a.txt"));
		assertEquals("b", entries.get("sub/b.txt"));

		File extractDir = tmp.newFolder("x");
		// Extraction writes entries relative to the initial directory and creates sub on the way.
		assertEquals(0, jar(extractDir.getPath(), new String[] { "-xf", out }));
		assertEquals("b", new String(Files.readAllBytes(new File(extractDir, "sub/b.txt").toPath())));
		assertEquals("c", new String(Files.readAllBytes(new File(extractDir, "c.txt").toPath())));
	}

	@Test
	public void flagValuesFollowTheirLettersAndNamesFollowTheInitialDirectory() throws IOException {
		String root = tmp.getRoot().getPath();
		write("in/a.txt", "a");
		File manifest = write("m.mf", "Manifest-Version: 1.0\nMain-Class: A\n");
		File out = new File(root, "m.jar");
		// Without a dash, m and f take the next two arguments in the order of their letters, and
		// a.txt resolves against the initial directory.
		assertEquals(0, jar(root + "/in", new String[] { "cmf", manifest.getPath(), out.getPath(), "a.txt" }));
		Map entries = entries(out);
		assertEquals("a", entries.get("a.txt"));
		assertTrue(((String) entries.get("META-INF/MANIFEST.MF")).contains("Main-Class: A"));

		assertEquals(0, jar(root + "/in", new String[] { "-cMf", out.getPath(), "a.txt" }));
		assertEquals(1, entries(out).size());
	}

	@Test
	public void failuresReturnOneAndAreReported() throws IOException {
		String root = tmp.getRoot().getPath();
		// missing.txt does not exist, and the reported error is expected to name it.
		assertEquals(1, jar(root, new String[] { "-cf", root + "/out.jar", "missing.txt" }));
		assertTrue(err.toString().contains("missing.txt"));
		File notAJar = write("bad.jar", "not a jar");
		assertEquals(1, jar(root, new String[] { "-xf", notAJar.getPath() }));
		// There is no c, u or x letter, so run reports this and returns false.
		assertFalse(new Main(null, new PrintWriter(err), "Jar").run(new String[] { "-f", notAJar.getPath() }));
	}
}
