/*
 * Compiles small sources with each compiler choice and checks class files, target version, debug
 * information, failure reporting and stop(). The choice is a system property set before each
 * command is built and cleared after each test. Output and errors share one autoflushing buffer,
 * and its text serves as the assertion message.
 */
package com.cyrilin.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavacExecutableCommandTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StringWriter out = new StringWriter();
	JavacExecutableCommand command;

	@After
	public void clearChoice() {
		// Keeps the choice from leaking into later tests in the same VM.
		System.clearProperty(JavacExecutableCommand.VOLANTE_JAVA_COMPILER);
	}

	JavacExecutableCommand command(String choice) throws ClassNotFoundException {
		System.setProperty(JavacExecutableCommand.VOLANTE_JAVA_COMPILER, choice);
		command = new JavacExecutableCommand();
		command.setOutputWriter(new PrintWriter(out, true));
		command.setErrorWriter(new PrintWriter(out, true));
		return command;
	}

	File source(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	int compile(String[] sources) throws IOException {
		command.addArg("-J-Xmx64m");
		command.addArg("-d");
		command.addArg(new File(tmp.getRoot(), "out").getPath());
		// sources alternates file names and texts, so the loop steps twice per pair.
		for (int i = 0; i < sources.length; i++) {
			command.addFile(source(sources[i], sources[++i]).getPath());
		}
		return command.execute();
	}

	void compilesSourcesThatUseEachOther(String choice) throws Exception {
		command(choice);
		// Hello uses Greeter, so both must compile in one run; with no package, both class files
		// land directly in out.
		assertEquals(out.toString(), 0, compile(new String[] { "Hello.java", "public class Hello { String s = new Greeter().greet(); }",
				"Greeter.java", "public class Greeter { String greet() { return \"hi\"; } }" }));
		assertTrue(new File(tmp.getRoot(), "out/Hello.class").exists());
		assertTrue(new File(tmp.getRoot(), "out/Greeter.class").exists());
	}

	@Test
	public void compilesWithTheEclipseCompiler() throws Exception {
		compilesSourcesThatUseEachOther(JavacExecutableCommand.ECLIPSE_COMPILER);
	}

	@Test
	public void compilesWithJavaxTools() throws Exception {
		compilesSourcesThatUseEachOther(JavacExecutableCommand.JAVA_COMPILER);
	}

	@Test
	public void compilesWithTheJdkJavac() throws Exception {
		compilesSourcesThatUseEachOther(JavacExecutableCommand.JAVAC_TOOL_COMPILER);
	}

	@Test
	public void aFailedCompileReportsTheCommandLine() throws Exception {
		String[] choices = { JavacExecutableCommand.ECLIPSE_COMPILER, JavacExecutableCommand.JAVA_COMPILER, JavacExecutableCommand.JAVAC_TOOL_COMPILER };
		for (int i = 0; i < choices.length; i++) {
			// The buffer is shared across iterations, so it is cleared before each choice.
			out.getBuffer().setLength(0);
			command(choices[i]);
			assertNotEquals(0, compile(new String[] { "Broken.java", "public class Broken { int }" }));
			assertTrue(out.toString(), out.toString().contains("Broken.java"));
			// The command line quotes each argument after the name, and -d is expected first. The
			// -J option added first in compile must therefore not appear in the printed line.
			assertTrue(out.toString(), out.toString().contains("Command Failed : javac[internal] \"-d\""));
		}
	}

	@Test
	public void versionAndDebugReachEachCompiler() throws Exception {
		String[] choices = { JavacExecutableCommand.ECLIPSE_COMPILER, JavacExecutableCommand.JAVA_COMPILER, JavacExecutableCommand.JAVAC_TOOL_COMPILER };
		for (int i = 0; i < choices.length; i++) {
			// command(...) stores the new command in the field, so command.setDebug on the next
			// line acts on the same object.
			command(choices[i]).setVersion("1.8");
			command.setDebug(true);
			assertEquals(out.toString(), 0, compile(new String[] { "Lambda.java", "public class Lambda { Runnable r = () -> { int local = 1; }; }" }));
			byte[] classFile = Files.readAllBytes(new File(tmp.getRoot(), "out/Lambda.class").toPath());
			// Byte 7 of a class file is the low byte of its major version, which is 52 for Java 8
			// targets.
			assertEquals(choices[i], 52, classFile[7]);
			// LocalVariableTable holds variable debug information, here for local inside the
			// lambda.
			assertTrue(choices[i], new String(classFile).contains("LocalVariableTable"));
		}
	}

	@Test
	public void stopCutsOffThePublishedWriter() throws Exception {
		command(JavacExecutableCommand.ECLIPSE_COMPILER);
		compile(new String[] { "A.java", "public class A {}" });
		String before = out.toString();
		command.stop();
		// Text written and flushed after stop() must not reach the buffer.
		command.stoppableOutputWriter.write("after stop");
		command.stoppableOutputWriter.flush();
		assertEquals(before, out.toString());
	}
}
