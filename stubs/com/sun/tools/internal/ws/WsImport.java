/*
 * Stand-in for com.sun.tools.internal.ws.WsImport, the wsimport tool that came with the tools.jar of JDKs up to 8.
 * It hands on to com.sun.tools.ws.WsImport of jaxws-tools.
 */
package com.sun.tools.internal.ws;

public class WsImport {
	/**
	 * Runs wsimport with the given arguments.
	 *
	 * @return the tool's status, 0 on success
	 */
	public int doMain(String[] args) throws Throwable {
		return com.sun.tools.ws.WsImport.doMain(args);
	}
}
