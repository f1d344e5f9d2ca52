/*
 * Runs the jar tool (Main) in the same VM on the command's collected arguments and its output and
 * error writers. The tool's boolean result becomes status 0 or 1.
 */
package com.cyrilin.jar;

import com.tplus.transform.util.AbstractExecutableCommand;

import java.io.PrintWriter;

/**
 * Java class implementation of 'jar' command.
 * 
 */
public class JarExecutableCommand extends AbstractExecutableCommand {

    @Override
    public int execute() {
        PrintWriter out = this.getOutputWriter();
        PrintWriter err = this.getErrorWriter();

        Main jarUtil = new Main(out, err, "Jar");

        if (initialDir != null) {
            jarUtil.setInitialDirectory(initialDir);
        }

        String[] args = (String[]) this.args.toArray(new String[this.args.size()]);
        if (showInformativeMessage) {
            out.print("jar ");
            for (int i = 0, n = args.length; i < n; i++) {
                out.print("\"" + args[i] + "\" ");
                // The informative echo breaks the line after the arguments at index 25, 50 and so
                // on.
                if (i % 25 == 0 && i != 0) {
                    out.print("\n");
                }
            }
            out.println();
        }
        boolean success = jarUtil.run(args);
        if (!success) {
            return 1;
        } else {
            return 0;
        }
    }
}
