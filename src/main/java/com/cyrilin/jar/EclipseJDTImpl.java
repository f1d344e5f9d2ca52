/*
 * Runs the Eclipse batch compiler in the same VM, loaded by reflection through the command's class
 * loader, after adding warning, language-level and optional debug options to the caller's
 * arguments. The version and debug settings belong to each instance and must be set before
 * executeCommand. canLoad checks once per VM whether the compiler class can be found from this
 * class's own loader.
 */
package com.cyrilin.jar;

import com.tplus.transform.util.ArrayUtils;
import com.tplus.transform.util.StoppableOutputWriter;
import com.tplus.transform.util.StringUtils;
import com.tplus.transform.util.log.Log;
import com.tplus.transform.util.log.LogFactory;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Compiler which uses Eclipse java compiler to compile java files.
 * 
 */
public class EclipseJDTImpl implements Compiler {
	protected static Log log = LogFactory.getLog(EclipseJDTImpl.class);
	public static final String MAIN_CLASS_NAME = "org.eclipse.jdt.internal.compiler.batch.Main";
	private static Boolean eclipseCompileAvailable;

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
		// A null or empty version falls back to "1.4", so the level option becomes "-1.4". A
		// version of "1.5" gives "-nowarn" and "-1.5".
		String v = StringUtils.isEmpty(version) ? "1.4" : version;
		args = (String[]) ArrayUtils.add(new String[] { "-nowarn", "-" + v }, args);

		if (debug) {
			args = (String[]) ArrayUtils.add(new String[] { "-g" }, args);
		}

		PrintWriter out = command.getOutputWriter();
		PrintWriter err = command.getErrorWriter();
		try {
			StoppableOutputWriter stoppableOutputWriter = new StoppableOutputWriter(out);
			PrintWriter pw = new PrintWriter(stoppableOutputWriter);
			// The command keeps this writer so that its stop() can halt the compiler's output
			// while it runs.
			command.stoppableOutputWriter = stoppableOutputWriter;
			PrintWriter epw = new PrintWriter(err);
			// The compiler is loaded reflectively through the command's class loader.
			Class mainClass = Class.forName(MAIN_CLASS_NAME, true, command.classLoader);
			
			Constructor constructor = mainClass.getConstructor(new Class[] { PrintWriter.class, PrintWriter.class, boolean.class });
			Object mainObject = constructor.newInstance(new Object[] { pw, epw, Boolean.FALSE });
			Method compileMethod = mainClass.getMethod("compile", new Class[] { String[].class });
			// The compiler reports failure as false, which maps to -1. Success maps to 0, and any
			// exception is logged and maps to 1.
			boolean res = ((Boolean) compileMethod.invoke(mainObject, new Object[] { args})).booleanValue();
			stoppableOutputWriter = null;
			if (!res) {
				return -1;
			}
			return 0;
		} catch (Exception ex) {
			log.error("Compilation error", ex);
			return 1;
		}
	}

	/**
	 * Checks to verify whether this compiler can be used on the current VM.
	 */
	public static synchronized boolean canLoad() {
		// Null means the check has not run yet. The method is synchronized, so the lookup happens
		// only once.
		if (eclipseCompileAvailable == null) {
			try {
				Class.forName(MAIN_CLASS_NAME);
				eclipseCompileAvailable = Boolean.TRUE;
			} catch (ClassNotFoundException ex) {
				eclipseCompileAvailable = Boolean.FALSE;
			}
		}
		return eclipseCompileAvailable.booleanValue();
	}
}
