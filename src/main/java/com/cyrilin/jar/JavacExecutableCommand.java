package com.cyrilin.jar;

import com.tplus.transform.util.AbstractExecutableCommand;
import com.tplus.transform.util.StoppableOutputWriter;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Executes java compiler using internal methods. Note: Java compiler will run on the same VM.
 * 
 */
public class JavacExecutableCommand extends AbstractExecutableCommand {
	/**
	 * Chosen once per instance, at construction. Version and debug settings are forwarded to this
	 * instance.
	 */
	Compiler compiler = getCompiler();
	ClassLoader classLoader;
	StoppableOutputWriter stoppableOutputWriter;

	private static Compiler getCompiler() {
		// A recognised property value, matched case-insensitively, overrides detection. Any other
		// value falls through to detection.
		String javaCompilerPref = System.getProperty(VOLANTE_JAVA_COMPILER);
		if (javaCompilerPref != null) {
			if (javaCompilerPref.equalsIgnoreCase(ECLIPSE_COMPILER)) {
				return new EclipseJDTImpl();
			} else if (javaCompilerPref.equalsIgnoreCase(JAVA_COMPILER)) {
				return new JavaCompilerImpl();
			} else if (javaCompilerPref.equalsIgnoreCase(JAVAC_TOOL_COMPILER)) {
				return new JavacImpl();
			}
		}
		
		// Detection prefers the Eclipse compiler, then javax.tools. If neither loads, the Eclipse
		// one is still returned and fails with status 1 when run.
		if (EclipseJDTImpl.canLoad()) {
			return new EclipseJDTImpl();
		} else if (JavaCompilerImpl.canLoad()) {
			return new JavaCompilerImpl();
		} else {
			return new EclipseJDTImpl();
		}
	}

	public JavacExecutableCommand() throws ClassNotFoundException {
		this(JavacExecutableCommand.class.getClassLoader());
	}

	public JavacExecutableCommand(ClassLoader classLoader) {
		this.classLoader = classLoader;
		this.setCommandName("javac[internal]");
	}

	/**
	 * Options are ignored by this command.
	 */
	@Override
	public void setOption(String name, String option) {
	}

	@Override
	public void setVersion(String version) {
		compiler.setVersion(version);
	}
	
	@Override
	public void setDebug(boolean debug) {
		compiler.setDebug(debug);
	}

	/**
	 * Executes the internal java compiler after filtering the arguments. It filters unsupported agumuments by external
	 * compilers. Currently java compiler is executed on the same VM.
	 */
	@Override
	public int execute() {
		// "-J" options are meant for a launching VM. They are dropped because the compiler runs
		// inside this VM.
		removeVMOptionsFromArgs();
		String[] args = (String[]) this.args.toArray(new String[this.args.size()]);
		if (showInformativeMessage) {
			showCommandLine(args);
		}
		int ret = compiler.executeCommand(args, this);
		// Any non-zero status, including -1 from a failed compile, echoes the command line after
		// "Command Failed : ".
		if (ret != 0) {
			PrintWriter out = this.getOutputWriter();
			out.print("Command Failed : ");
			showCommandLine(args);
		}
		return ret;
	}

	private void removeVMOptionsFromArgs() {
		Iterator iterator = args.iterator();
		while (iterator.hasNext()) {
			String arg = (String) iterator.next();
			if (arg.startsWith("-J")) {
				iterator.remove();
			}
		}
	}

	/**
	 * Add a file to the list of files to be compiled.  These will
	 * be added when the execute method is called.
	 * <p>
	 * @param fileName name of file to compile.
	 */
	public void addFile(String fileName) {
		super.addArg(fileName);
	}

	@Override
	public void stop() {
		// Null until a compiler has published its writer. Without one, only the base command is
		// stopped.
		if (stoppableOutputWriter != null) {
			stoppableOutputWriter.stop();
		}
		super.stop();
	}
	
	/**
	 * System property naming the compiler to use.
	 */
	public static final String VOLANTE_JAVA_COMPILER = "volante.java.compiler";
	
	/**
	 * Eclipse compiler.
	 */
	public static final String ECLIPSE_COMPILER = "eclipse";
	
	/**
	 * Java Compiler.
	 */
	public static final String JAVA_COMPILER = "javaCompiler";
	
	/**
	 * Javac tools.jar compiler.
	 */
	public static final String JAVAC_TOOL_COMPILER = "javacTool";
}
