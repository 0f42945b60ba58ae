/*
 * Stand-in for the logging client com.tibco.aff.logclient of TIBCO FOM, which cannot be had.
 * It holds only the members this program calls and hands every message on to SLF4J:
 * "{}" placeholders are filled as SLF4J fills them and a last Throwable argument is logged as the exception.
 */
package com.tibco.aff.logclient;

import org.slf4j.Logger;

public class FOSLogger {

	private final Logger delegate;

	FOSLogger(Logger delegate) {
		this.delegate = delegate;
	}

	public void info(String methodName, String msg, Object... args) {
		delegate.info(methodName + ": " + msg, args);
	}

	public void warn(String methodName, String msg, Object... args) {
		delegate.warn(methodName + ": " + msg, args);
	}

	public void error(String methodName, String msg, Object... args) {
		delegate.error(methodName + ": " + msg, args);
	}
}
