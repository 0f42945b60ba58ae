/*
 * Stand-in for the logging client com.tibco.aff.logclient of TIBCO FOM, which cannot be had.
 * It holds only the members this program calls and hands every message on to SLF4J.
 */
package com.tibco.aff.logclient;

import org.slf4j.LoggerFactory;

public final class AFFLoggerFactory {

	private AFFLoggerFactory() {
	}

	public static AFFLogger getLogger(Class<?> clazz) {
		return new AFFLogger(LoggerFactory.getLogger(clazz));
	}

	public static FOSLogger getFosLogger(Class<?> clazz) {
		return new FOSLogger(LoggerFactory.getLogger(clazz));
	}
}
