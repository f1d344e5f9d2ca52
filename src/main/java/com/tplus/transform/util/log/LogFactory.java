/*
 * Builds a Log over the log4j Logger named after clazz.
 */
package com.tplus.transform.util.log;

import org.apache.log4j.Logger;

public class LogFactory {
	public static Log getLog(Class clazz) {
		return new Log(Logger.getLogger(clazz));
	}
}
