import com.cyrilin.jar.JarExecutableCommand;
import com.cyrilin.jar.JavacExecutableCommand;
import com.cyrilin.jar.MergeJarCommand;
import com.cyrilin.jar.WSGenExecutableCommand;
import com.cyrilin.jar.WSImportExecutableCommand;
import com.tplus.transform.util.AbstractExecutableCommand;

/**
 * Runs one of the library's commands: the first argument names it (jar, javac, wsgen, wsimport or mergejar),
 * the others are its arguments. Exits with the command's status.
 */
public class RunCommand {
	public static void main(String[] args) throws Exception {
		AbstractExecutableCommand command;
		if (args[0].equals("jar")) {
			command = new JarExecutableCommand();
		} else if (args[0].equals("javac")) {
			command = new JavacExecutableCommand();
		} else if (args[0].equals("wsgen")) {
			command = new WSGenExecutableCommand();
		} else if (args[0].equals("wsimport")) {
			command = new WSImportExecutableCommand();
		} else if (args[0].equals("mergejar")) {
			command = new MergeJarCommand();
		} else {
			System.err.println("Unknown command " + args[0]);
			System.exit(2);
			return;
		}
		for (int i = 1; i < args.length; i++) {
			command.addArg(args[i]);
		}
		int status = command.execute();
		command.getOutputWriter().flush();
		command.getErrorWriter().flush();
		System.exit(status);
	}
}
