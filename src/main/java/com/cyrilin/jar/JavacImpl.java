package com.cyrilin.jar;

import com.tplus.transform.util.ArrayUtils;
import com.tplus.transform.util.StoppableOutputWriter;
import com.tplus.transform.util.StringUtils;
import com.tplus.transform.util.log.Log;
import com.tplus.transform.util.log.LogFactory;

import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * Compiler imlementation which uses com.sun.tools.javac.Main (the compiler available in tools.jar).
 * 
 */
public class JavacImpl implements Compiler {
	protected static Log log = LogFactory.getLog(JavacImpl.class);
	
	String version;
	
	private boolean debug;

	/* (non-Javadoc)
	 * @see com.cyrilin.jar.Compiler#getVersion()
	 */
	public String getVersion() {
		return version;
	}

	/* (non-Javadoc)
	 * @see com.cyrilin.jar.Compiler#setVersion(java.lang.String)
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/* (non-Javadoc)
	 * @see com.cyrilin.jar.Compiler#setDebug(boolean)
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	
	/* (non-Javadoc)
	 * @see com.cyrilin.jar.Compiler#executeCommand(java.lang.String[], com.cyrilin.jar.JavacExecutableCommand)
	 */
	public int executeCommand(String[] args, JavacExecutableCommand command) {
		PrintWriter out = command.getOutputWriter();
		PrintWriter err = command.getErrorWriter();

		try {
			// The compiler is loaded reflectively through the command's class loader.
			Class javacCompilerClass = Class.forName("com.sun.tools.javac.Main", true, command.classLoader);
			Object javacCompiler = javacCompilerClass.newInstance();
			// Uses the compile(String[], PrintWriter) overload, so compiler messages go through
			// the stoppable writer to the output writer, not the error writer.
			Method compileMethod = javacCompilerClass.getMethod("compile", new Class[] { String[].class, PrintWriter.class });
			StoppableOutputWriter stoppableOutputWriter = new StoppableOutputWriter(out);
			PrintWriter pw = new PrintWriter(stoppableOutputWriter);
			// Exposed on the command so stop() can cut off output from a compile in progress.
			command.stoppableOutputWriter = stoppableOutputWriter;
			// A set version becomes the source and target level, and debug adds "-g", ahead of the
			// caller's arguments.
			if (!StringUtils.isEmpty(version)) {
				args = (String[]) ArrayUtils.add(new String[] { "-source", version, "-target", version }, args);
			}
			if (debug) {
				args = (String[]) ArrayUtils.add(new String[] { "-g" }, args);
			}
			// The status is javac's own, and 0 means success.
			int res = ((Integer) compileMethod.invoke(javacCompiler, new Object[] { args, pw }))
					.intValue();
			stoppableOutputWriter = null;
			return res;
		} catch (Exception ex) {
			// Reflection failures, such as the class being absent from the loader, are written to
			// the error writer and mapped to 1.
			err.println(ex.getMessage());
			log.error("Compilation error", ex);
			return 1;
		}
	}
}
