package com.tibco.om.config.server.v1;

/**
 * The body Swagger documents for a refused request (400, 401, 404).
 */
public class OMHTTPExceptionHandler {

    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}
