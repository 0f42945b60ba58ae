/*
 * An immutable name and description pair. The Redis writer takes the description from the
 * application's first sorted property, so it can be null.
 */
package com.tibco.om.configtransform.dataobject;

/**
 * An application whose configuration the store holds.
 */
public class GetAvailableAppResponse {

    private final String appName;
    private final String appDescription;

    public GetAvailableAppResponse(final String appName, final String appDescription) {
        this.appName = appName;
        this.appDescription = appDescription;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDescription() {
        return appDescription;
    }
}
