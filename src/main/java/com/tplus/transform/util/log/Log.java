/*
 * Forwards debug and error messages to a wrapped log4j Logger; the package-private constructor
 * keeps creation inside this package, as LogFactory does.
 */
package com.tplus.transform.util.log;

import org.apache.log4j.Logger;

/**
 * Log over a log4j Logger.
 */
public class Log {
	private Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}
}
