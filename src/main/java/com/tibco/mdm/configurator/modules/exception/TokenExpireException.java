/*
 * A checked exception that carries only a message, no cause.
 */
package com.tibco.mdm.configurator.modules.exception;

public class TokenExpireException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenExpireException(final String message) {
		super(message);
	}
}
