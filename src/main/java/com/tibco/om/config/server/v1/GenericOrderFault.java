package com.tibco.om.config.server.v1;

/**
 * The body Swagger documents for an internal server error.
 */
public class GenericOrderFault {

    private String faultCode;
    private String faultMessage;

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(final String faultCode) {
        this.faultCode = faultCode;
    }

    public String getFaultMessage() {
        return faultMessage;
    }

    public void setFaultMessage(final String faultMessage) {
        this.faultMessage = faultMessage;
    }
}
