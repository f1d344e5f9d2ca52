package com.cyrilin.jar;

import com.tplus.transform.util.AbstractExecutableCommand;
import com.tplus.transform.util.StoppableOutputWriter;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Executes the wsgen tool using internal methods. Note: wsgen will run on the same VM.
 * 
 */
public class WSGenExecutableCommand extends AbstractExecutableCommand {
	
	ClassLoader classLoader;
	StoppableOutputWriter stoppableOutputWriter;

	public WSGenExecutableCommand() throws ClassNotFoundException {
		// Defaults to the class loader that loaded JavacExecutableCommand.
		this(JavacExecutableCommand.class.getClassLoader());
	}

	public WSGenExecutableCommand(ClassLoader classLoader) {
		this.classLoader = classLoader;
		this.setCommandName("wsgen[internal]");
	}

	/**
	 * Executes the internal wsgen tool after removing the VM (-J) options from the arguments.
	 * The tool is executed on the same VM.
	 */
	@Override
	public int execute() {
		// "-J" options target a launching VM. They are dropped because wsgen runs inside this VM.
		removeVMOptionsFromArgs();
		String[] args = (String[]) this.args.toArray(new String[this.args.size()]);
		if (showInformativeMessage) {
			showCommandLine(args);
		}
		// Any non-zero status is followed by the command line, prefixed with "Command Failed : ".
		int ret = executeCommand(args);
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
	 * Add a file to the list of files to be processed.  These will
	 * be added when the execute method is called.
	 * <p>
	 * @param fileName name of file to process.
	 */
	public void addFile(String fileName) {
		super.addArg(fileName);
	}

	@Override
	public void stop() {
		// The null check keeps stop() from failing when no writer has been set on this command.
		if (stoppableOutputWriter != null) {
			stoppableOutputWriter.stop();
		}
		super.stop();
	}
	
	public int executeCommand(String[] args) {
		PrintWriter out = this.getOutputWriter();
		PrintWriter err = this.getErrorWriter();

		try {
			// The tool is loaded reflectively through the command's class loader.
			Class mainClass = Class.forName("com.sun.tools.internal.ws.WsGen", true, classLoader);
			// The loaded class must have a public no-argument constructor.
			Object mainObject = mainClass.newInstance();
			Method doMainMethod = mainClass.getMethod("doMain", new Class[] { String[].class });
			StoppableOutputWriter stoppableOutputWriter = new StoppableOutputWriter(out);
			// The int returned by doMain(String[]) is used directly as the command status.
			int res = ((Integer) doMainMethod.invoke(mainObject, new Object[] { args})).intValue();
			return res;
		} catch (Exception ex) {
			// Reflection failures, including the class missing from the loader, put the message on
			// the error writer and the stack trace on standard error, then return 1.
			err.println(ex.getMessage());
			ex.printStackTrace();
			return 1;
		}
	}
}
