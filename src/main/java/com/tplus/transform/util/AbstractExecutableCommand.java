package com.tplus.transform.util;

import com.tplus.transform.lang.SystemUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the commands that run a tool inside the calling VM. The arguments are collected with
 * addArg and the tool is run by execute.
 */
public abstract class AbstractExecutableCommand {
	protected List args = new ArrayList();
	protected String initialDir;
	protected boolean showInformativeMessage = true;
	private String commandName;
	private PrintWriter outputWriter = SystemUtil.out;
	private PrintWriter errorWriter = SystemUtil.err;

	/**
	 * Runs the command.
	 *
	 * @return status code, 0 on success
	 */
	public abstract int execute();

	public void addArg(String arg) {
		args.add(arg);
	}

	public void setInitialDir(String initialDir) {
		this.initialDir = initialDir;
	}

	public void setShowInformativeMessage(boolean showInformativeMessage) {
		this.showInformativeMessage = showInformativeMessage;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public PrintWriter getOutputWriter() {
		return outputWriter;
	}

	public void setOutputWriter(PrintWriter outputWriter) {
		this.outputWriter = outputWriter;
	}

	public PrintWriter getErrorWriter() {
		return errorWriter;
	}

	public void setErrorWriter(PrintWriter errorWriter) {
		this.errorWriter = errorWriter;
	}

	/**
	 * Adds the option name and then its value to the arguments.
	 */
	public void setOption(String name, String option) {
		addArg(name);
		addArg(option);
	}

	public void setVersion(String version) {
	}

	public void setDebug(boolean debug) {
	}

	public void stop() {
	}

	/**
	 * Prints the command name and then each argument in double quotes on the output writer.
	 */
	protected void showCommandLine(String[] args) {
		PrintWriter out = getOutputWriter();
		out.print(commandName + " ");
		for (int i = 0; i < args.length; i++) {
			out.print("\"" + args[i] + "\" ");
		}
		out.println();
	}
}
