/*
 * Checks the two file mergers on files written to a temporary folder: merging of the manifest
 * Import-Package header, and XML merging along listed element paths.
 */
package com.cyrilin.jar.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call writes the text into a new temporary file and returns its path.
	 */
	String write(String text) throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), text.getBytes());
		return file.getPath();
	}

	@Test
	public void aVersionedPackageReplacesItsPlainTwin() throws Exception {
		String out = tmp.getRoot() + "/MANIFEST.MF";
		MergeManifest.mergeFiles(Arrays.asList(new String[] { write("Manifest-Version: 1.0\nImport-Package: a,b\n"),
				write("Manifest-Version: 1.0\nImport-Package: b;version=\"1.0\",c\n") }), out, true, true, null, null);
		String imports = new Manifest(new FileInputStream(out)).getMainAttributes().getValue(MergeManifest.IMPORT_PACKAGE);
		// The versioned b from the second manifest takes the place of the plain b from the first,
		// keeping its position, and c is appended.
		assertEquals(Arrays.asList(new String[] { "a", "b;version=\"1.0\"", "c" }), MergeManifest.fromCSVHandleQuote(imports));
	}

	@Test
	public void pathsMissingFromTheFirstDocumentAreCopiedUnderTheirParent() throws Exception {
		String out = tmp.getRoot() + "/ejb-jar.xml";
		MergeXML.mergeFiles(Arrays.asList(new String[] { write("<ejb-jar><enterprise-beans><entity><ejb-name>E</ejb-name></entity></enterprise-beans></ejb-jar>"),
				write("<ejb-jar><enterprise-beans><session><ejb-name>S</ejb-name></session></enterprise-beans><assembly-descriptor><container-transaction>T</container-transaction></assembly-descriptor></ejb-jar>") }),
				out, new String[] { "ejb-jar/enterprise-beans/session", "ejb-jar/enterprise-beans/entity", "ejb-jar/enterprise-beans/message-driven", "ejb-jar/assembly-descriptor/container-transaction" });
		String xml = new String(Files.readAllBytes(new File(out).toPath()));
		// Paths found only in the second document are copied. session is appended inside the
		// existing enterprise-beans, and assembly-descriptor, absent from the first, is added with
		// its child. message-driven is in neither, so it adds nothing. No whitespace appears
		// between the declaration and the elements.
		assertTrue(xml, xml.endsWith("?><ejb-jar><enterprise-beans><entity><ejb-name>E</ejb-name></entity><session><ejb-name>S</ejb-name></session></enterprise-beans>"
				+ "<assembly-descriptor><container-transaction>T</container-transaction></assembly-descriptor></ejb-jar>"));
	}
}
