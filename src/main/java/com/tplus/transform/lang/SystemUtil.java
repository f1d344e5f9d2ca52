/*
 * Shared autoflushing writers over the standard output and error streams.
 */
package com.tplus.transform.lang;

import java.io.PrintWriter;

public class SystemUtil {
	public static final PrintWriter out = new PrintWriter(System.out, true);
	public static final PrintWriter err = new PrintWriter(System.err, true);
}
