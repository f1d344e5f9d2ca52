/*
 * Stand-in for com.sun.tools.internal.ws.WsGen, the wsgen tool that came with the tools.jar of JDKs up to 8.
 * It hands on to com.sun.tools.ws.WsGen of jaxws-tools.
 */
package com.sun.tools.internal.ws;

public class WsGen {
	/**
	 * Runs wsgen with the given arguments.
	 *
	 * @return the tool's status, 0 on success
	 */
	public int doMain(String[] args) throws Throwable {
		return com.sun.tools.ws.WsGen.doMain(args);
	}
}
