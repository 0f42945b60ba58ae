package com.tibco.om.config.server.v1;

/**
 * The body Swagger documents for a refused request (400, 401, 404).
 */
public class OMHTTPExceptionHandler {
}
