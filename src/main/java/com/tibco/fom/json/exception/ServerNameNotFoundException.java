/*
 * Unchecked exception that Spring MVC turns into HTTP 404 when it escapes a handler, used when
 * applicationid is missing.
 */
package com.tibco.fom.json.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value= HttpStatus.NOT_FOUND)
public class ServerNameNotFoundException extends RuntimeException{
	
	
	public ServerNameNotFoundException(String msg) {
		super(msg);
	}

}
