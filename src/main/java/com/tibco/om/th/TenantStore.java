package com.tibco.om.th;

/**
 * The tenant of the request the current thread serves; "*" stands for all tenants.
 */
public class TenantStore {

    private static final ThreadLocal<String> TENANT = new ThreadLocal<>();

    public void setTenantId(final String tenantId) {
        if (tenantId == null) {
            TENANT.remove();
        } else {
            TENANT.set(tenantId);
        }
    }

    public static String getThreadlocaltenantstore() {
        return TENANT.get();
    }
}
