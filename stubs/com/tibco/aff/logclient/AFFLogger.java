/*
 * Stand-in for the logging client com.tibco.aff.logclient of TIBCO FOM, which cannot be had.
 * It holds only the members this program calls and hands every message on to SLF4J:
 * "{}" placeholders are filled as SLF4J fills them and a last Throwable argument is logged as the exception.
 */
package com.tibco.aff.logclient;

import org.slf4j.Logger;

public class AFFLogger {

	private final Logger delegate;

	AFFLogger(Logger delegate) {
		this.delegate = delegate;
	}

	public boolean isDebugEnabled() {
		return delegate.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return delegate.isInfoEnabled();
	}

	public boolean isErrorEnabled() {
		return delegate.isErrorEnabled();
	}

	public void enteringMethod(String methodName) {
		delegate.trace("Entering {}", methodName);
	}

	public void debug(String msg) {
		delegate.debug(msg);
	}

	public void debug(String msg, Throwable t) {
		delegate.debug(msg, t);
	}

	public void info(String msg) {
		delegate.info(msg);
	}

	public void error(String msg) {
		delegate.error(msg);
	}

	public void error(String msg, Throwable t) {
		delegate.error(msg, t);
	}

	public void debug(Object context, String methodName, Object context2, String msg, Object... args) {
		delegate.debug(methodName + ": " + msg, args);
	}

	public void info(Object context, String methodName, Object context2, String msg, Object... args) {
		delegate.info(methodName + ": " + msg, args);
	}

	public void error(Object context, String methodName, Object context2, String msg, Object... args) {
		delegate.error(methodName + ": " + msg, args);
	}
}
