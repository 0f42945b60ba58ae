/*
 * An unchecked exception whose getMessage returns exactly the text given to the constructor, which
 * it keeps in its own field.
 */
package com.tibco.mdm.configurator.modules.exception;

public class InvalidInputException extends RuntimeException {
	private final String message;

	public InvalidInputException(final String mesagge) {
		this.message = mesagge;
	}

	public String getMessage() {
		return this.message;
	}
}
