/*
 * A checked exception carrying only a message, with no cause.
 */
package com.tibco.mdm.configurator.modules.exception;

public class CustomDuplicateTagNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public CustomDuplicateTagNameException(final String message) {
		super(message);
	}
}
