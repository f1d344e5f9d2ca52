/*
 * Builds small jars and merges them through MergeMain and MergeJarCommand, then checks the merged
 * entries, manifest and ejb-jar.xml, and the status and messages when a merge fails.
 */
package com.cyrilin.jar.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrilin.jar.JarExecutableCommandTest;
import com.cyrilin.jar.MergeJarCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a jar holding the given names and texts, in pairs. */
	public static File jar(File file, String[] namesAndTexts) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		// Entries are written in pairs; putNextEntry closes the previous entry, and close finishes
		// the archive. Texts use the platform charset.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zos.write(namesAndTexts[i + 1].getBytes());
		}
		zos.close();
		return file;
	}

	@Test
	public void mergesJarsAndTheirKnownFiles() throws Exception {
		File a = jar(tmp.newFile("a.jar"), new String[] { "pa/A.class", "A1", "both/C.class", "first",
				"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nImport-Package: x.a\nExport-Package: pa\n",
				"META-INF/ejb-jar.xml", "<ejb-jar><enterprise-beans><session><ejb-name>A</ejb-name></session></enterprise-beans></ejb-jar>" });
		File b = jar(tmp.newFile("b.jar"), new String[] { "pb/B.class", "B1", "both/C.class", "second",
				"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nImport-Package: x.b\nExport-Package: pb\n",
				"META-INF/ejb-jar.xml", "<ejb-jar><enterprise-beans><session><ejb-name>B</ejb-name></session></enterprise-beans></ejb-jar>" });
		// notes lives in the working directory and is passed by its bare name, and b is passed by
		// a path relative to that directory, so both resolve against the working directory.
		File notes = File.createTempFile("notes", ".txt", new File("").getAbsoluteFile());
		notes.deleteOnExit();
		String relativeB = Paths.get("").toAbsolutePath().relativize(b.toPath()).toString();
		File out = new File(tmp.getRoot(), "out.jar");
		MergeMain mergeMain = new MergeMain();
		mergeMain.setErrorWriter(new PrintWriter(new StringWriter()));
		// missing.jar does not exist, so run returns false, yet out is still expected to be
		// written.
		assertFalse(mergeMain.run(new String[] { "-o", out.getPath(), "-appname", "demo", "-appversion", "2.0", a.getPath(), relativeB, notes.getName(), "missing.jar" }));

		Map entries = JarExecutableCommandTest.entries(out);
		// Six entries: pa/A.class, pb/B.class, both/C.class, the manifest, ejb-jar.xml and notes.
		// The shared class keeps the first jar's content.
		assertEquals(6, entries.size());
		assertEquals("A1", entries.get("pa/A.class"));
		assertEquals("B1", entries.get("pb/B.class"));
		assertEquals("first", entries.get("both/C.class"));
		assertTrue(entries.containsKey(notes.getName()));
		String manifest = (String) entries.get("META-INF/MANIFEST.MF");
		// Both package headers are joined across the jars in input order, and -appversion becomes
		// Bundle-Version.
		assertTrue(manifest, manifest.contains("Import-Package: x.a, x.b") && manifest.contains("Export-Package: pa, pb"));
		assertTrue(manifest, manifest.contains("Bundle-Version: 2.0"));
		String ejbJar = (String) entries.get("META-INF/ejb-jar.xml");
		assertTrue(ejbJar, ejbJar.contains("<ejb-name>A</ejb-name>") && ejbJar.contains("<ejb-name>B</ejb-name>"));
	}

	@Test
	public void aFailedMergeReturnsOne() throws Exception {
		// An unterminated root element, so this ejb-jar.xml cannot be parsed.
		String[] badEjbJar = { "META-INF/ejb-jar.xml", "<ejb-jar>" };
		String a = jar(tmp.newFile("a.jar"), badEjbJar).getPath();
		String b = jar(tmp.newFile("b.jar"), badEjbJar).getPath();
		StringWriter err = new StringWriter();
		// Run 0 merges two jars that both have a broken ejb-jar.xml. Run 1 writes into a folder
		// that does not exist, with a plain text file as the second input.
		String[] outputs = { tmp.getRoot() + "/out.jar", tmp.getRoot() + "/missing/out.jar" };
		String[] secondInputs = { b, tmp.newFile("notes.txt").getPath() };
		for (int i = 0; i < outputs.length; i++) {
			MergeJarCommand command = new MergeJarCommand();
			command.setOutputWriter(new PrintWriter(new StringWriter()));
			command.setErrorWriter(new PrintWriter(err, true));
			command.addArg("-o");
			command.addArg(outputs[i]);
			command.addArg(a);
			command.addArg(secondInputs[i]);
			assertEquals(1, command.execute());
		}
		// err collects both runs through one autoflushing writer, and the second check expects the
		// missing output path to appear in a message.
		assertTrue(err.toString().contains("Error merging Jar files"));
		assertTrue(err.toString().contains("missing/out.jar"));
	}
}
