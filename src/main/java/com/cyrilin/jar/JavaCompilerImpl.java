package com.cyrilin.jar;

import com.tplus.transform.util.ArrayUtils;
import com.tplus.transform.util.StringUtils;
import com.tplus.transform.util.log.Log;
import com.tplus.transform.util.log.LogFactory;

import java.io.PrintWriter;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.output.WriterOutputStream;

/**
 * Compiler which uses javax.tools.JavaCompiler service to compile java files. This compiler is used in JDK 1.6+
 * runtimes.
 * 
 */
public class JavaCompilerImpl implements Compiler {
	protected static Log log = LogFactory.getLog(JavaCompilerImpl.class);

	private static Boolean defaultCompilerAvailable;
	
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
			// Null here means the running VM provides no system compiler.
			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

			if (compiler == null) {
				err
						.println("Unable to load Java compiler. Check whether tools.jar is available in the "
								+ "classpath or in JRE/JDK in which this application is running.");
				return -1;
			}
			WriterOutputStream outStream = new WriterOutputStream(out);
			WriterOutputStream errStream = new WriterOutputStream(err);
			// A set version becomes the source and target level, and debug adds "-g", ahead of the
			// caller's arguments.
			if (!StringUtils.isEmpty(version)) {
				args = (String[]) ArrayUtils.add(new String[] { "-source", version, "-target", version }, args);
			}
			if (debug) {
				args = (String[]) ArrayUtils.add(new String[] { "-g" }, args);
			}
			// A null input stream makes the compiler read from System.in. The status is the
			// compiler's own, and 0 means success.
			int res = compiler.run(null, outStream, errStream, args);
			// Flushes both adapters so compiler output reaches the command's writers before the
			// status is returned.
			outStream.flush();
			errStream.flush();
			return res;
		} catch (Exception ex) {
			log.error("Compilation error", ex);
			return 1;
		}
	}

	/**
	 * Checks to verify whether this compiler can be used on the current VM.
	 */
	public static synchronized boolean canLoad() {
		// The first answer is cached and reused for every later call in this VM.
		if (defaultCompilerAvailable == null) {
			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			defaultCompilerAvailable = Boolean.valueOf(compiler != null);
		}
		return defaultCompilerAvailable.booleanValue();
	}
}
