package com.tplus.transform.util;

import org.apache.log4j.xml.DOMConfigurator;

public class LoggingUtil {
	/**
	 * Configures log4j from the classpath resource of the given name.
	 */
	public static void enableLogging(String resource) {
		DOMConfigurator.configure(LoggingUtil.class.getClassLoader().getResource(resource));
	}
}
