/*
 * Unchecked exception with a message, thrown when the edit lock is held elsewhere.
 */
package com.tibco.fom.json.exception;

public class ResourceAquiredException extends RuntimeException{
	
	
	public ResourceAquiredException(String msg) {
		super(msg);
	}

}
