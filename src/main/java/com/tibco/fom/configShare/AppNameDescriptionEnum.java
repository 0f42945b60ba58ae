/*
 * Maps each application's short name to a readable description. The lookup walks the constants in
 * declaration order and matches the name exactly and case-sensitively, so "orch" gives "Order
 * Management System" while "ORCH" or " orch" gives null.
 */
package com.tibco.fom.configShare;

/**
 * The applications whose configuration the configurator keeps, each with its description.
 */
public enum AppNameDescriptionEnum {

    ORCH("orch", "Order Management System"),
    OMSUI("omsui", "Order Management System UI"),
    TMF("tmf", "TMFAdapter Service"),
    DATASERVICE("dataservice", "Data Service"),
    ARCHIVAL("archival", "Archival Service"),
    CATALOG("catalog", "Catalog Service"),
    COMMON("common", "Common Configuration"),
    MIGRATION("migration", "Migration Service"),
    AOPD("aopd", "AOPD"),
    JEOPARDY("jeopardy", "Jeopardy Service"),
    OPES("opes", "OPES"),
    OFFERSEARCHINDEX("offersearchindex", "Offer Search Index"),
    SHOPPINGCART("shoppingcart", "ShoppingCart");

    private final String appName;
    private final String appDescription;

    AppNameDescriptionEnum(final String appName, final String appDescription) {
        this.appName = appName;
        this.appDescription = appDescription;
    }

    /** The description of an application; null when the application is unknown. */
    public static String getAppDescriptionForAppName(final String appName) {
        for (final AppNameDescriptionEnum app : values()) {
            // equals is called on the constant's name, so a null argument matches no constant and
            // falls through to null instead of throwing.
            if (app.appName.equals(appName)) {
                return app.appDescription;
            }
        }
        return null;
    }
}
