/*
 * Unchecked exception raised when a request carries no tenant id header.
 */
package com.tibco.fom.json.exception;

public class TenantNotFoundException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public TenantNotFoundException(String msg){
		super(msg);
	}

}
