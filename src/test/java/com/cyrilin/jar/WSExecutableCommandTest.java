/*
 * Compiles an annotated class with the javac command, runs wsgen on it and then wsimport on the
 * WSDL that wsgen wrote, and checks the generated files. It also checks that failing runs return a
 * non-zero status and print the command line. Every run writes into one shared buffer, which
 * serves as the assertion message.
 */
package com.cyrilin.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tplus.transform.util.AbstractExecutableCommand;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSExecutableCommandTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StringWriter out = new StringWriter();

	int run(AbstractExecutableCommand command, String[] args) {
		command.setOutputWriter(new PrintWriter(out, true));
		command.setErrorWriter(new PrintWriter(out, true));
		command.addArg("-J-Xmx256m");
		for (int i = 0; i < args.length; i++) {
			command.addArg(args[i]);
		}
		return command.execute();
	}

	String compile(String name, String source) throws Exception {
		File file = new File(tmp.newFolder(), name);
		Files.write(file.toPath(), source.getBytes());
		String classes = tmp.newFolder().getPath();
		JavacExecutableCommand javac = new JavacExecutableCommand();
		javac.setVersion("1.8");
		// Source and classes sit in separate fresh folders; the test classpath is passed so the
		// javax.jws annotation resolves, and the target is 1.8.
		assertEquals(out.toString(), 0, run(javac, new String[] { "-cp", System.getProperty("java.class.path"), "-d", classes, file.getPath() }));
		return classes;
	}

	@Test
	public void wsgenWritesTheWsdlThatWsimportTurnsIntoClasses() throws Exception {
		String classes = compile("Hello.java", "package hello; @javax.jws.WebService public class Hello { public String greet(String name) { return \"Hello \" + name; } }");
		String wsdlDir = tmp.newFolder().getPath();
		// -wsdl writes HelloService.wsdl into the -r folder, and the wrapper generated for greet
		// lands under hello/jaxws; here all three folders are the same one.
		assertEquals(out.toString(), 0, run(new WSGenExecutableCommand(), new String[] { "-cp", classes, "-wsdl", "-d", wsdlDir, "-r", wsdlDir, "-s", wsdlDir, "hello.Hello" }));
		assertTrue(new File(wsdlDir, "HelloService.wsdl").exists());
		assertTrue(new File(wsdlDir, "hello/jaxws/Greet.class").exists());

		String generated = tmp.newFolder().getPath();
		// -keep keeps the generated sources in -s alongside the compiled classes in -d.
		assertEquals(out.toString(), 0, run(new WSImportExecutableCommand(), new String[] { "-d", generated, "-s", generated, "-keep", wsdlDir + "/HelloService.wsdl" }));
		assertTrue(new File(generated, "hello/HelloService.java").exists());
		assertTrue(new File(generated, "hello/HelloService.class").exists());
	}

	@Test
	public void failuresReturnAStatusAndTheCommandLine() throws Exception {
		String classes = compile("Plain.java", "package plain; public class Plain {}");
		// Plain carries no @WebService annotation, so wsgen must fail.
		assertNotEquals(0, run(new WSGenExecutableCommand(), new String[] { "-cp", classes, "-wsdl", "-d", classes, "plain.Plain" }));
		// The -J option is added first, yet -cp is expected as the first quoted argument.
		assertTrue(out.toString(), out.toString().contains("Command Failed : wsgen[internal] \"-cp\""));
		assertNotEquals(0, run(new WSImportExecutableCommand(), new String[] { "-d", classes, new File(classes, "missing.wsdl").getPath() }));
		// This string names wsimport, so it can only come from the second failing run, even though
		// the buffer is not cleared.
		assertTrue(out.toString(), out.toString().contains("Command Failed : wsimport[internal] \"-d\""));
	}
}
