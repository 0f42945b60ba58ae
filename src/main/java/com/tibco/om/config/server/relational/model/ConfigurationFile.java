/*
 * An application's file: its name, raw bytes and owning application. The Redis writer stores the
 * content base64-encoded, keyed by fileName within the application.
 */
package com.tibco.om.config.server.relational.model;

/**
 * A configuration file uploaded for an application.
 */
public class ConfigurationFile {

    private String fileName;
    /**
     * The array is held and returned by reference, so changing it later changes this file's
     * content.
     */
    private byte[] content;
    private String appName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(final byte[] content) {
        this.content = content;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(final String appName) {
        this.appName = appName;
    }
}
