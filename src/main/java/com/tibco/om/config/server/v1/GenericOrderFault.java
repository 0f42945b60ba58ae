package com.tibco.om.config.server.v1;

/**
 * The body Swagger documents for an internal server error.
 */
public class GenericOrderFault {
}
