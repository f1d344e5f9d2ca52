package com.cyrilin.jar;

/**
 * Interface for a simple java compiler, allowing to compile java using a set of different implementations.
 *
 */
public interface Compiler {

	/**
	 * Returns the java version of a compiler to use
	 */
	public String getVersion();

	/**
	 * Sets the java version of a compiler to use
	 */
	public void setVersion(String version);
	
	/**
	 * Sets the debug mode for a compiler. Compiles are compiled without debug mode by default.
	 */
	public void setDebug(boolean debug);
	
	/**
	 * Compiles java sources using provided arguments.
	 * 
	 * @param args the compilation arguments the same format as for the <code>javac</code> command
	 * @param command the executable command to use for printing messages or stopping
	 * @return status code
	 */
	public int executeCommand(String[] args, JavacExecutableCommand command);
}
