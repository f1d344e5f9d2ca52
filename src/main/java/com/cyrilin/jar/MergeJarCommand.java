package com.cyrilin.jar;

import com.tplus.transform.util.AbstractExecutableCommand;
import com.cyrilin.jar.merge.MergeMain;

import java.io.PrintWriter;

/**
 * Java class implementation of 'mergejar' utility
 *
 */
public class MergeJarCommand extends AbstractExecutableCommand {

	public int execute() {
		PrintWriter out = this.getOutputWriter();
		PrintWriter err = this.getErrorWriter();
		MergeMain mergeUtil = new MergeMain();
		mergeUtil.setOutputWriter(out);
		mergeUtil.setErrorWriter(err);
		
		if (this.initialDir != null) {
			mergeUtil.setInitialDirectory(this.initialDir);
		}

		String[] args = (String[]) this.args.toArray(new String[this.args.size()]);
		if (showInformativeMessage) {
			out.print("mergejar ");
			for (int i = 0, n = args.length; i < n; i++) {
				out.print("\"" + args[i] + "\" ");
				// Breaks the echoed line after indexes 25, 50, 75 and so on. Index 0 never causes
				// a break.
				if (i % 25 == 0 && i != 0) {
					out.print("\n");
				}
			}
			out.println();
		}
		try {
		boolean success = mergeUtil.run(args);
		if (!success) {
			return 1;
		} else {
			return 0;
		}	
		} catch (Exception e) {
			// An exception is written with its stack trace to the error writer, and the merge
			// fails with status 1.
			this.getErrorWriter().println("Error merging Jar files");
			e.printStackTrace(this.getErrorWriter());
			
			return 1;
			
		}	
	}
}
